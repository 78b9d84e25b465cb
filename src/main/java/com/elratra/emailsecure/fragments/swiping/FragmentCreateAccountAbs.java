package com.elratra.emailsecure.fragments.swiping;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;

import com.elratra.emailmodule.CheckConnectionListener;
import com.elratra.emailmodule.ConnectionSession;
import com.elratra.emailmodule.ReceivingFoldersListener;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.model.Core;
import com.sun.mail.util.MailConnectException;

import java.io.File;
import java.util.LinkedList;

import javax.mail.AuthenticationFailedException;

public abstract class FragmentCreateAccountAbs extends PolymorphFragment {

	private final static String TAG = FragmentCreateAccountAbs.class.getSimpleName();
	private ConnectionSession connectionSession;
	
	/**
	 * Runs the connection check on a new thread and reports through the listener; on success the
	 * account is stored before folders are fetched, which needs the connectionSession field set
	 * here.
	 */
	protected void tryingToCheckConnection(final AccountBean accountBean) {
		
		// Listener которому автоматически передается результат проверки соединения
		final CheckConnectionListener checkConnectionListener = new CheckConnectionListener() {
			
			@Override
			public void succeeded() {
				// Переходим на страницу
				dbHelper.insertOrReplaceAccount(accountBean);
				tryingToGetFolders(accountBean);				
			}
			
			@Override
			public void failed(Exception e) {
				Core.writeLog(TAG, e.getClass().getSimpleName());
				// An authentication failure may carry a link in the server message; only when one
				// is found is a dialog with a browser button shown instead of the plain error.
				if (e instanceof AuthenticationFailedException) {
					// Ошибка проверки авторизации.
					// Возможно ящик заблокирован. Проверяем, есть ли ссылка на сайт с разблокировкой ? Если она есть, то выводим её				
					final String url = searchUrl(e.getMessage());									
					if (url == null) {
						progressDialogWriteError(getCurrentActivity().getResources().getString(R.string.wrong_credentials));
					} else {

						// The progress dialog is hidden first so the alert is not shown beneath
						// it.
						progressDialogHide();
						final AlertDialog.Builder alert = new AlertDialog.Builder(getCurrentActivity());

						alert.setTitle(getCurrentActivity().getResources().getString(R.string.authentication_problem));
						alert.setMessage(getCurrentActivity().getResources().getString(R.string.authentication_problem_text));									
						
						alert.setPositiveButton(getCurrentActivity().getResources().getString(R.string.details), new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Intent для перехода в браузер
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
							}
						});
						
						alert.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel), new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});

						// The alert is shown through the handler because this callback may run off
						// the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								alert.show();
							}
						});
						
					}					
				} else if (e instanceof MailConnectException) { // Ошибка соединения с сервером
					progressDialogWriteError(getCurrentActivity().getResources().getString(R.string.no_server_connection));
				} else {
					// Any other exception shows its own message, which may be null.
					progressDialogWriteError(e.getMessage());
				}
				
			}
		};
		
		// Старт нового потока для проверки соединения.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Если успешно, то переходим на другой фрагмент. Иначе, выводим ошибку.
				try {		
					Core.writeLog(TAG,  "new ConnectionSession(accountBean) ", Log.ASSERT );
					// The session is kept in a field because tryingToGetFolders reuses it; calling
					// that method before this assignment would hit a null session.
					connectionSession = new ConnectionSession(accountBean, gpgManagerI);
					connectionSession.connectOperation(checkConnectionListener);																  
				} catch (Exception e) {					
					Core.writeLogError(TAG, e);
					progressDialogWriteError(e.getMessage());
				}			
			}
		}).start();
		
		
	}
		
	/** Поиск ссылки в сообщении. Используется при ошибке авторизации, когда сервер
	 * присылает сообщение где предполагается ссылка, которая требуется для разблокировки.
	 * 
	 * @param message сообщение
	 * @return ссылка, найденная в сообщении. Null если такая отсутствует.
	 */
	
	private String searchUrl(String message) {
		if (message == null) {
			return null;
		}
		String[] words = message.split(" ");
		for (String url: words) {
			Core.writeLog(TAG, "s = " + url);
			if (url.contains(File.separator)) {
				if (Patterns.WEB_URL.matcher(url).matches()) {								
					return url;
				}				
			}
		}		
		return null;
	}
	
	/** Пытаемся получить фолдеры.
	 * 
	 * @param accountBean аккаунт на который происходит переход.
	 */
	
	protected void tryingToGetFolders(final AccountBean accountBean) {
		final ReceivingFoldersListener receivingFoldersListener = new ReceivingFoldersListener() {
			
			@Override
			public void succeeded(LinkedList<MailsFolder> folderList) {
				
				// Вытаскиваем список фолдеров. Если удача, то переход на следующее окно.			
				dbHelper.insertFolderList(folderList);
				progressDialogHide();				
				for (FragmentCreateAccountAbsListener listener: getListenerByClass(FragmentCreateAccountAbsListener.class)) {
					listener.addEmailSuccessfull(accountBean);
				}											
			}

			@Override
			public void failed(String error) {
				// Ошибка, отображаем сообщение.								
				progressDialogWriteError(error);
			}
		};
		
		try {
			// Операция получения фолдеров. 
			connectionSession.fetchFoldersOp(receivingFoldersListener, 
					getCurrentActivity().getResources().getStringArray(R.array.draft_variables));			
		} catch (Exception e) {
			Core.writeLogError(TAG, e);
			progressDialogWriteError(e.getMessage());
		}
	}
		
}
