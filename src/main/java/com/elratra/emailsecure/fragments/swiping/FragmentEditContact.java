/*
 * Lets the user add or edit a contact and attach a PGP public key to it. initFields reads the
 * CONTACT_EMAIL argument. For an existing contact it loads the record through dbHelper, then fills
 * the fields and the key views on the handler. Accept runs on a worker thread: it checks the
 * email, sets a default nickname and either saves the contact with no key or imports the key text
 * first. Key text can also come from a chosen file (chosedFile) or a selected key (keySelected).
 * Every successful save or removal ends in refreshAndClose, which notifies the
 * FragmentEditContactListener listeners.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.utils.ConstCryptoMail;
import com.elratra.gpgmodule.CoreGpgModule;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.File;

public class FragmentEditContact extends PolymorphFragment implements FragmentKeySelectorListener {
	
	private static final String TAG = FragmentEditContact.class.getSimpleName();
	
	/**
	 * Argument key for the email of the contact to edit; when it is missing or empty the screen
	 * works in add mode.
	 */
	public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
	
	private ImageButton fragment_edit_contact_search_ib;
	private EditText fragment_edit_contact_key_field_et, fragment_edit_contact_email_et, fragment_edit_contact_nickname_et;
	private Button fragment_edit_contact_accept_bt, fragment_edit_contact_from_file_bt;
	private TextView fragment_edit_contact_key_info_tv;
	
	/**
	 * State shared by the load callback, the accept thread and the remove action; it is replaced
	 * by the loaded contact, and accept writes the field values into it before saving.
	 */
	private ContactBean contactBean;

	public FragmentEditContact() {}
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_edit_contact, null, false);
		initFields(view);
		return view;
	}
	
	private void initFields(final View view) {
		
		initProgressDialog(view);
		
		fragment_edit_contact_nickname_et = (EditText) view.findViewById(R.id.fragment_edit_contact_nickname_et);
		fragment_edit_contact_email_et = (EditText) view.findViewById(R.id.fragment_edit_contact_email_et);
		fragment_edit_contact_key_field_et = (EditText) view.findViewById(R.id.fragment_edit_contact_key_field_et);
		fragment_edit_contact_from_file_bt = (Button) view.findViewById(R.id.fragment_edit_contact_from_file_bt);
		fragment_edit_contact_accept_bt = (Button) view.findViewById(R.id.fragment_edit_contact_accept_bt);
		fragment_edit_contact_search_ib = (ImageButton) view.findViewById(R.id.fragment_edit_contact_search_ib);
		fragment_edit_contact_key_info_tv = (TextView) view.findViewById(R.id.fragment_edit_contact_key_info_tv);

		final Bundle bundle = getArguments();
		
		// Start with an empty bean so accept always has an object to fill, even in add mode or
		// before the database callback arrives.
		contactBean = new ContactBean();
		
		// Without arguments, no click actions are wired and no header is set up; only the views
		// are found.
		if (bundle != null) {
			
			String headerName;
			final String contactEmail = bundle.getString(CONTACT_EMAIL);		
			if (contactEmail == null || contactEmail.isEmpty()) {
				headerName = getCurrentActivity().getResources().getString(R.string.add_contact);
			} else {
				headerName = getCurrentActivity().getResources().getString(R.string.edit_contact);
				// The result is handed to the UI thread through handler.post because the view
				// fields and contactBean are touched there.
				dbHelper.getContact(contactEmail, new DbHelper.GetContactListener() {
					
					@Override
					public void success(final ContactBean contactBean) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								FragmentEditContact.this.contactBean = contactBean;								
								// The key body and info are requested only when the stored contact
								// has a key id; otherwise the key field stays empty.
								if (contactBean.getPgpId() != null) {
									fetchKeyBody(contactBean.getPgpId());
								}		

								fragment_edit_contact_nickname_et.setText(contactBean.getNickname());
								fragment_edit_contact_email_et.setText(contactBean.getEmail());
								
							}
						});
					}
					
					@Override
					public void error(Exception e) {
						Core.writeLogError(TAG, e);
					}
				});				
			}

			initActions(view);			
			
			final String mode = bundle.getString("MODE");
	    	// Only FULLSCREEN_MODE shows the first header element; INVISIBLE hides it but still
	    	// keeps its layout space.
	    	if ("FULLSCREEN_MODE".equals(mode)) {
	    		initHeader(view, View.VISIBLE, View.VISIBLE, View.VISIBLE, headerName);
	    	} else {
	    		initHeader(view, View.INVISIBLE, View.VISIBLE, View.VISIBLE, headerName);
	    	}									
		}
	}
	
	@Override
	protected void headerRightButtonClicked(View v) {
		
		// Shows a popup whose single option asks for confirmation and then removes the current
		// contact.
		showPopup(v, R.layout.edit_contact_settings, new PopupShower() {						
			@Override
			public void success(final View layout, final PopupWindow popupWindow) {
				final TextView edit_contact_settings_remove_contact_tv = (TextView) layout.findViewById(R.id.edit_contact_settings_remove_contact_tv); 								
				edit_contact_settings_remove_contact_tv.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {						
						if (contactBean != null) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());						
							builder.setTitle(getCurrentActivity().getResources().getString(R.string.contact_delete_request));
							builder.setMessage(getCurrentActivity().getResources().getString(R.string.really_delete_contact));
							
							builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {															
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removal runs off the UI thread, and the listeners are then
									// notified from that same worker thread.
									new Thread(new Runnable() {						
										@Override
										public void run() {
											dbHelper.removeContact(contactBean);
											refreshAndClose();		
										}
									}).start();		
								}								
							});
							
							builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
							// The dialog is shown and the popup dismissed on the handler thread,
							// in that order.
							handler.post(new Runnable() {							
								@Override
								public void run() {
									builder.show();									
									popupWindow.dismiss();							
								}
							});	
						}						
					}
				});				
			}
		});
	}	
	
	private void initActions(View view) {
		
		// Выбор контакта из файла ключа
		fragment_edit_contact_from_file_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startFileChooser(null);				
			}
		});
		
		// Поиск ключа по email
		fragment_edit_contact_search_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// The trimmed email must pass checkEmail before the key selector opens; it is
				// passed as STRING_DATA under the key name IDENTIFIER to the full-screen activity
				// hosting FragmentKeySelector.
				final String email = fragment_edit_contact_email_et.getText().toString().trim();
				
				if (!ConstCryptoMail.checkEmail(email)) {
					showMessage(getCurrentActivity().getResources().getString(R.string.email_invalid));
				} else {

					Core.writeLog(TAG, " !!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
					
					Intent intent = new Intent(getActivity(), UniversalFullScreenActivity.class);
       	         	intent.putExtra("FRAGMENT_CLASS_NAME", FragmentKeySelector.class.getName());
		            intent.putExtra("STRING_DATA", email );      
		            intent.putExtra("STRING_DATA_KEY", "IDENTIFIER");
		            
	                startActivity(intent);					
				}
				
			}
		});
		
		// Нажатие кнопки "Принять"
		fragment_edit_contact_accept_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// Saving runs on a new thread because key import and database writes may block;
				// the EditText values are read from this thread.
				new Thread(new Runnable() {					
					@Override
					public void run() {
												
						// Сохранение контакта
						
						String email = fragment_edit_contact_email_et.getText().toString().trim();						
						
						// Если email некорректен, то выводим сообщение
						if (!ConstCryptoMail.checkEmail(email)) {
							showMessage(getCurrentActivity().getResources().getString(R.string.email_invalid));					
						} else {						
							contactBean.setEmail(email);
							
							String nickName = fragment_edit_contact_nickname_et.getText().toString();
							
							// Никнейм по умолчанию - email
							if (nickName == null || (nickName.isEmpty())) {								
								nickName = email;
							}
							
							contactBean.setNickname(nickName);
							
							String keyBody = fragment_edit_contact_key_field_et.getText().toString();
							
							// Если поле ключа не заполнено, то ключ контакту не устанавливается.
							if (keyBody == null || keyBody.isEmpty()) {								
								// Clears any earlier key id, so an edited contact whose key field
								// was emptied is saved without a key.
								contactBean.setPgpId(null);								
								dbHelper.insertOrReplaceContact(contactBean);
								refreshAndClose();								
							} else { // Если заполнено, то производим импорт
								// The import returns the key id as its answer. The contact is
								// written only after showKeylist also succeeds for that id; an
								// error at either step shows the message and nothing is saved.
								gpgManagerI.importKeyFromText(keyBody, new GPGManagerStringAnswerListener() {
									@Override
									public void resultOk(final String answer) {										
										contactBean.setPgpId(answer);										
										// Идентификатор ключа необходимо сохранить в базе данных
										// Получить информацию по ключу
										gpgManagerI.showKeylist(contactBean.getPgpId(), new GPGManagerStringAnswerListener() {
											@Override
											public void resultOk(String answer) {
												// Ключ импортирован и идентификатор получен.
												// Можно записать в базу данных.
												dbHelper.insertOrReplaceContact(contactBean);
												refreshAndClose();
											}
											
											@Override
											public void resultError(Exception e) {
												progressDialogWriteError(e.getMessage());
											}
										});																														
									}
									
									@Override
									public void resultError(Exception e) {
										progressDialogWriteError(e.getMessage());										
									}
								});								
							}
						}					
					}
				}).start();
									
			}
		});
	}
	
	// Событие добавления/удаления контакта
	
	private void refreshAndClose() {
		// Called from worker threads, so listeners receive the event off the UI thread.
		for (FragmentEditContactListener listener: getListenerByClass(FragmentEditContactListener.class)) {
			listener.contactAddedOrRemoved();
		}
	}
	
	// Событие выбора файла ключа
	
	@Override
	public void chosedFile(final String path) {
		// Необходимо проверить файл. 
		final File file = new File(path);
		// The key text is taken only from an existing, non-binary file; in every other case the
		// key field shows the error string instead.
		if (file.exists()) { // Если файл не существует, то ошибка			
			if (!CoreGpgModule.isBinaryFile(file)) { // Если файл бинарный, то ошибка
				// The file text is read on the calling thread and then placed into the field
				// through the handler.
				final String keyBody = CoreGpgModule.readFile(new File(path));
				handler.post(new Runnable() {
					@Override
					public void run() {
						fragment_edit_contact_key_field_et.setText(keyBody);	
					}
				});
				return;
			}			 						
		}
		fragment_edit_contact_key_field_et.setText(getCurrentActivity().getResources().getString(R.string.error));
	}

	/**
	 * Sends two separate asynchronous requests, so the key body and the key info may arrive in
	 * either order; errors are ignored and leave both views unchanged.
	 */
	private void fetchKeyBody(String key) {
		// Получить тело ключа
		gpgManagerI.showPublicKeyBody(key, new GPGManagerStringAnswerListener() {					
			@Override
			public void resultOk(final String answer) {
				handler.post(new Runnable() {						
					@Override
					public void run() {
						fragment_edit_contact_key_field_et.setText(answer);
					}
				});						
			}				
			@Override
			public void resultError(Exception e) {}
		});
						
		// Получить информацию по ключу
		gpgManagerI.showKeylist(key, new GPGManagerStringAnswerListener() {
			@Override
			public void resultOk(final String answer) {
				handler.post(new Runnable() {						
					@Override
					public void run() {
						// The key list answer is trimmed so surrounding whitespace and line breaks
						// do not show in the info view.
						fragment_edit_contact_key_info_tv.setText(answer.trim());
					}
				});						
			}				
			@Override
			public void resultError(Exception e) {}
		});
	}

	@Override
	public void keySelected(String key) {
		// Only fills the key body and info views; contactBean's key id changes when accept imports
		// the text now in the key field.
		fetchKeyBody(key);
	}
	
}
