/*
 * Shows one account folder's mails in a swipeable list with pull-to-refresh, a trailing "load
 * more" entry and a swipe-to-delete action. The account id and folder come from the fragment
 * arguments. Once the account is read from the database, the mails are loaded from the local
 * store. The first visit to a folder also asks the server for new mail, and downloaded mails are
 * inserted into the store before the list is reloaded. Composing, searching and loading more all
 * need the account's PGP password and id, and without them the password prompt is launched.
 * Database callbacks and background threads do the work, and changes to the displayed list are
 * posted to the handler.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratra.emailmodule.ReceivingMessagesListener;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.ConstEmailModule;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.ConnectionServiceListenerI;
import com.elratra.emailsecure.activities.SearchingMailListener;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.controller.DataCallback;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.services.ConnectionServiceI;
import com.elratra.emailsecure.utils.ConstCryptoMail;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;
import com.elratra.swiper.BaseSwipListAdapter;
import com.elratra.swiper.SwipeMenu;
import com.elratra.swiper.SwipeMenuCreator;
import com.elratra.swiper.SwipeMenuItem;
import com.elratra.swiper.SwipeMenuListView;
import com.sun.mail.util.MailConnectException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Acts as listener for several collaborators; outgoing calls go to whatever getListenerByClass
 * returns for an interface, so a call may reach none, one or many receivers.
 */
public class FragmentIncomingEmails extends BaseSwipingFragment implements NaviDrawerFragmentI, FragmentMenuListener, FragmentAskPgpPasswordListener, ConnectionServiceListenerI,
		FragmentIncomingMailListener, SearchingMailListener, FragmentIncomingEmailsInt {

	private static final String TAG = FragmentIncomingEmails.class.getSimpleName();
	/**
	 * Argument key for the account id; the same value is passed to the database and connection
	 * calls and compared in refreshMailsList.
	 */
	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	public static final String FOLDER = "FOLDER";

	/**
	 * Set from the arguments in initFields; null if reading the arguments failed, which makes
	 * refreshMailsList ignore every call.
	 */
	private String folder;

	private String accountId;

	private SwipeRefreshLayout swipeRefreshLayout;
	private ImageView fragment_incoming_emails_new_email_bt;
	private SwipeMenuListView fragment_incoming_emails_lv;

	private EmailListAdapter emailListAdapter;
	/**
	 * Mails backing the adapter; after each database load it ends with one load-more entry. Search
	 * threads copy it, while the replacements in searchInFolder and loadFromDb run inside handler
	 * posts.
	 */
	private LinkedList<MailBean> emailBeanList;

	/**
	 * Null until checkPgpKey's database load succeeds; every check of the PGP password or id reads
	 * through it.
	 */
	private AccountBean accountBean;

	/**
	 * True while the list holds search results, so cancelSearch knows a reload from the store is
	 * needed.
	 */
	private boolean filteredBySearching;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_incoming_emails, null, false);
		initFields(view);
		return view;
	}

	/**
	 * The list size must exceed one, because a single entry is only the load-more button. The
	 * first entry is handed to the connection layer together with the listener. When there is no
	 * mail, the spinner is simply turned off.
	 */
	private void receiveNewMessagesOp(boolean needSync, boolean checkAnyway) {
		Core.writeLog(TAG, "receiveNewMessagesOp");
		if (emailBeanList.size() > 1) {
			connectionManagerI.receiveNewMessagesOp(accountId, folder, emailBeanList.getFirst(), createReceivingMessagesListener(needSync), checkAnyway);
		} else {
			setRefreshing(false);
		}
	}

	/**
	 * Binds the compose button and pull-to-refresh; a pull asks for new messages with sync allowed
	 * and checkAnyway set.
	 */
	private void initActions(View view) {
		view.findViewById(R.id.fragment_incoming_emails_new_email_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startComposing();
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				receiveNewMessagesOp(true, true);
			}
		});
	}

	/**
	 * Replays an action stored in preferences, such as one chosen from a notification, once the
	 * PGP password is known. The handler post is followed by a new thread, so the preference read
	 * and the mail lookup stay off the handler's thread.
	 */
	public void checkNotifActions() {
		if (accountBean.getPgpPassword() != null) {
			Core.writeLog(TAG, "accountBean.getPgpPassword() is set");
			handler.post(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// "current_action" and "CURRENT_SERVER_MESSAGE_ID" under "user"
								// are read as a pair; both must be non-empty for the mail to be
								// looked up in this fragment's account and folder.
								String currentAction = prefsManager.loadText("user", "current_action");
								if (currentAction != null && !currentAction.isEmpty()) {
									String currentMessageId = prefsManager.loadText("user", "CURRENT_SERVER_MESSAGE_ID");
									if (currentMessageId != null && !currentMessageId.isEmpty()) {
										dbHelper.getMail(accountId, currentMessageId, folder, new DbHelper.GetMailListener() {
											@Override
											public void success(MailBean mailBean) {
												// Only READ clears the stored action; ANSWER and
												// REMOVE leave it in preferences for the opened
												// mail's page, which carries it out and clears it.
												if ("READ".equals(currentAction)) {
													removeNotif();
													notifyMessageSelected(mailBean);
												} else if ("ANSWER".equals(currentAction)) {
													notifyMessageSelected(mailBean);
												} else if ("REMOVE".equals(currentAction)) {
													notifyMessageSelected(mailBean);
												}
											}

											@Override
											public void error(Exception e) {
												Core.writeLogError(TAG, e);
											}
										});
									}
								}
							} catch (Exception e) {
								Core.writeLogError(TAG, e);
								// Any failure clears both keys, so the same action is not replayed
								// on the next account load.
								removeNotif();
							}
						}

						private void removeNotif() {
							prefsManager.saveText("user", "CURRENT_SERVER_MESSAGE_ID", "");
							prefsManager.saveText("user", "current_action", "");
						}

						private void notifyMessageSelected(MailBean mailBean) {
							for (NaviDrawerFragmentListenerI listener : getListenerByClass(NaviDrawerFragmentListenerI.class)) {
								listener.messageSelected(mailBean);
							}
						}
					}).start();
				}
			});
		}
	}

	/**
	 * Reading the arguments comes first; if that throws, the method returns before any view, list
	 * or adapter is set up.
	 */
	private void initFields(View view) {

		try {
			accountId = getArguments().getString(ACCOUNT_ID);
			folder = getArguments().getString(FOLDER);
		} catch (Exception e) {
			Core.writeLogError(TAG, e);
			return;
		}

		fragment_incoming_emails_new_email_bt = (ImageView) view.findViewById(R.id.fragment_incoming_emails_new_email_bt);
		fragment_incoming_emails_lv = (SwipeMenuListView) view.findViewById(R.id.fragment_incoming_emails_lv);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_incoming_emails_srl);

		emailBeanList = new LinkedList<>();

		emailListAdapter = new EmailListAdapter(getActivity(), R.layout.email_list_item);
		fragment_incoming_emails_lv.setAdapter(emailListAdapter);
		
        // Each row gets one delete item built by initSwipeMenuCreator.
        initSwipeMenuCreator(fragment_incoming_emails_lv);

		fragment_incoming_emails_lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The position indexes emailBeanList directly, the same list the adapter draws
				// from, so row and mail match.
				final MailBean mailBean = emailBeanList.get(position);
				// Deletion is delegated to every ConnectionServiceI listener using the mail's own
				// folder and server id; the local list is not edited here.
				for (ConnectionServiceI listener : getListenerByClass(ConnectionServiceI.class)) {
					listener.deleteEmail(accountId, mailBean.getFolder(), mailBean.getServerMessageId());
				}
				return false;
			}
		});

		fragment_incoming_emails_lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scroll state saved for decryptingMessage, which runs on other threads and skips
				// rows outside this range.
				FragmentIncomingEmails.this.firstVisibleItem = firstVisibleItem;
				FragmentIncomingEmails.this.visibleItemCount = visibleItemCount;
				FragmentIncomingEmails.this.totalItemCount = totalItemCount;
			}
		});

		initProgressDialog(view);
		initActions(view);
		// Runs last, so the adapter, views and listeners exist before the account load calls
		// refreshMailsList.
		checkPgpKey();
	}

	/**
	 * Every swipe menu gets one delete item, 90 dp wide, with a garbage icon, the "delete" title
	 * and white text.
	 */
	private void initSwipeMenuCreator(SwipeMenuListView fragment_incoming_emails_lv) {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getAppContext());
				deleteItem.setBackground(R.color.divider);
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.garbage_white);
				deleteItem.setTitleSize(sp2px(15));
				deleteItem.setTitle(R.string.delete);
				deleteItem.setTitleColor(getCurrentActivity().getResources().getColor(R.color.color_white));
				menu.addMenuItem(deleteItem);
			}
		};
		fragment_incoming_emails_lv.setMenuCreator(creator);
	}

	private int sp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, getCurrentActivity().getResources().getDisplayMetrics());
	}

	/**
	 * Converts density-independent pixels with the activity's display metrics; for example, 90 dp
	 * at density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getCurrentActivity().getResources().getDisplayMetrics());
	}

	/**
	 * Loads the account asynchronously. Only after success are accountBean set, the list refreshed
	 * and notification actions checked, since all three read the account.
	 */
	private void checkPgpKey() {

		dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
			@Override
			public void success(AccountBean loadedAccountBean) {
				accountBean = loadedAccountBean;
				refreshMailsList(accountId, folder);
				checkNotifActions();
			}

			@Override
			public void error(Exception e) {
				Core.writeLogError(TAG, e);
			}
		});
	}

	/**
	 * Last values reported by onScroll; visibleItemCount and firstVisibleItem bound which rows
	 * still get decrypted under load.
	 */
	private int visibleItemCount;
	private int totalItemCount;
	private int firstVisibleItem;

	@Override
	public void cancelSearch() {
		if (filteredBySearching) {
			refreshMailsList(accountId, folder);
			filteredBySearching = false;
		}
	}

	@Override
	public void searchInFolder(final String searchingText) {
		if (accountBean.getPgpPassword() != null && accountBean.getPgpId() != null) {
			Core.writeLog(TAG, "searchingText " + searchingText);
			progressDialogShow(false, null);
			filteredBySearching = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final LinkedList<MailBean> list = new LinkedList<>();
					// Filters a copy so the adapter's list is not modified while the worker
					// iterates.
					list.addAll(emailBeanList);

					ListIterator<MailBean> iter = list.listIterator();
					while (iter.hasNext()) {
						MailBean mailBean = iter.next();
						// The trailing load-more entry has no address, header or attachments; it
						// stays in the list.
						if (mailBean.isAddButtonPosition()) {
							continue;
						}
						// Checks are ordered cheapest first; the body check decrypts and blocks
						// per mail, so it runs only when address, attachment names and header all
						// miss.
						if (!mailBean.getEmailAdress().contains(searchingText) && !checkAttachments(mailBean.getAttachmentList(), searchingText)
								&& !mailBean.getHeader().contains(searchingText) && !checkText(mailBean.isEncrypted(), mailBean, searchingText)) {
							// Removal goes through the iterator, which is the only way to drop
							// entries from a LinkedList during this loop without
							// ConcurrentModificationException.
							iter.remove();
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							emailBeanList.clear();
							emailBeanList.addAll(list);
							emailListAdapter.notifyDataSetChanged();
							progressDialogHide();
						}
					});
				}

				// Blocks the search thread until the stored body has been decrypted and checked.
				private boolean checkText(boolean encrypted, MailBean mailBean, final String searchingText) {
					// One-element arrays let the anonymous callbacks write results that this
					// method reads after waiting; the monitor guards the ready flag.
					final boolean[] ready = new boolean[] {false};
					final boolean[] found = new boolean[] {false};
					final Object monitor = new Object();

					dbHelper.getMail(mailBean.getAccountEmailAdress(), mailBean.getServerMessageId(), mailBean.getFolder(), new DbHelper.GetMailListener() {
						@Override
						public void success(MailBean mailBean) {

							gpgManagerI.decryptMessage(accountBean.getPgpId(), mailBean.getText(), accountBean.getPgpPassword(), new GPGManagerStringAnswerListener() {
								@Override
								public void resultOk(String answer) {
									if (answer.contains(searchingText)) {
										Core.writeLog(TAG, "answer.contains(searchingText) ");
										found[0] = true;
									}

									synchronized (monitor) {
										ready[0] = true;
										monitor.notifyAll();
									}

								}

								@Override
								public void resultError(Exception e) {
									Core.writeLogError(TAG, e);

									synchronized (monitor) {
										ready[0] = true;
										monitor.notifyAll();
									}

								}
							});

						}

						@Override
						public void error(Exception e) {
							Core.writeLogError(TAG, e);
							synchronized (monitor) {
								ready[0] = true;
								monitor.notifyAll();
							}

						}
					});

					// Checking ready before each wait covers callbacks that finished first, even
					// synchronously. Every callback path, whether success, decrypt error or lookup
					// error, sets ready, so the loop ends. An interrupt is only printed and the
					// wait continues.
					synchronized (monitor) {
						while (!ready[0]) {
							try {
								monitor.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					return found[0];
				}

				// Returns true at the first attachment whose name contains the text; an empty
				// attachment list gives false.
				private boolean checkAttachments(LinkedList<Attachment> attachmentList, String text) {
					boolean result = false;
					for (Attachment attachment : attachmentList) {
						if (attachment.getAttachmentName().contains(text)) {
							result = true;
							break;
						}
					}
					return result;
				}
			}).start();
		} else {
			launchAskPassword(accountId);
		}
	}

	/**
	 * Asks the server for count messages of this folder; exceptions thrown while starting the
	 * request are only logged.
	 */
	private void checkForMails(int count) {
		Core.writeLog(TAG, "checkForMails");
		try {
			connectionManagerI.receiveMessagesOp(accountId, folder, count, createReceivingMessagesListener(false));
		} catch (Exception e) {
			Core.writeLogError(TAG, e);
		}

	}

	/**
	 * The spinner is switched on as soon as a listener is created, and every result path below
	 * switches it off again.
	 */
	private ReceivingMessagesListener createReceivingMessagesListener(final boolean needSync) {
		setRefreshing(true);
		return new ReceivingMessagesListener() {
			@Override
			public void succeeded(final LinkedList<MailBean> emailBeanList, final int newCountMessages, final boolean end) {
				// Compares the server's message count with the folder's stored count. Only a
				// difference, combined with needSync, starts a folder synchronization, for example
				// 120 on the server against 118 stored.
				dbHelper.getFolderByName(accountId, folder, new DbHelper.GetFolderByNameListener() {
					@Override
					public void success(MailsFolder mailsFolder) {
						Core.writeLog(TAG, "newCountMessages " + newCountMessages);
						Core.writeLog(TAG, "mailsFolder.getMessagesCount() " + mailsFolder.getMessagesCount());

						if (newCountMessages != mailsFolder.getMessagesCount()) {
							Core.writeLog(TAG, "needSync " + Boolean.toString(needSync));
							Core.writeLog(TAG, "end " + Boolean.toString(end));
							if (needSync) {
								startSynchronization();
							}
						}
					}

					@Override
					public void error(Exception e) {
						Core.writeLogError(TAG, e);
					}
				});
				// Storing the mails does not wait for the folder-count lookup above; both run
				// independently.
				succeeded(emailBeanList, end);
			}

			// An empty batch stores nothing. Otherwise mails are inserted, and the list is
			// reloaded from the database only when end is true, so a multi-part download redraws
			// once.
			public void succeeded(final LinkedList<MailBean> emailBeanList, final boolean end) {
				if (!emailBeanList.isEmpty()) {
					dbHelper.insertMailList(emailBeanList, new DbHelper.InsertMailListListener() {
						@Override
						public void success(LinkedList<Long> longList) {
							if (end) {
								refreshMailsList(accountId, folder);
							}
						}

						@Override
						public void error(Exception e) {
							Core.writeLogError(TAG, e);
						}
					});
				}
				// Runs right after the insert is started, not after it completes.
				setRefreshing(false);
			}

			@Override
			public void failed(Exception e) {
				Core.writeLogError(TAG, e);
				setRefreshing(false);
				if (e instanceof MailConnectException) {
					progressDialogWriteError(getCurrentActivity().getResources().getString(R.string.no_server_connection));
				} else {
					progressDialogWriteError(e.getMessage());
				}
			}
		};
	}

	/**
	 * Posted to the handler because result callbacks may arrive on other threads, and the view
	 * must be touched on the handler's thread.
	 */
	private void setRefreshing(final boolean refreshing) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(refreshing);
			}
		});
	}

	/**
	 * Starts one synchronization per ConnectionServiceI listener, and each completion, success or
	 * error, turns the spinner off.
	 */
	private void startSynchronization() {
		setRefreshing(true);
		for (ConnectionServiceI listener : getListenerByClass(ConnectionServiceI.class)) {

			listener.synchronizeFolder(accountId, folder, new DataCallback<Void>() {
				@Override
				public void success(Void aVoid) {
					setRefreshing(false);
				}

				@Override
				public void error(Exception e) {
					setRefreshing(false);
				}

			});

		}
	}


	/**
	 * Reads the folder's mails from the database and builds the displayed list. LoadFromDbListener
	 * is called on the database callback thread, before the posted swap into emailBeanList.
	 */
	private void loadFromDb(final LoadFromDbListener loadFromDbListener) {
		
		dbHelper.getMailList(accountId, folder, new DbHelper.GetMailListListener() {

			@Override
			public void success(LinkedList<MailBean> mailBeanLinkedList) {
				// A MailsFolder keyed by account and folder name marks this folder in the shared
				// refreshed set; the lookups rely on MailsFolder equality.
				final MailsFolder tempMailsFolder = new MailsFolder();
				tempMailsFolder.setAccountEmail(accountId);
				tempMailsFolder.setFolderName(folder);
		        
                final Set<MailsFolder> refreshedFolderSet = appBean.getRefreshedFolder();
                final LinkedList<MailBean> list = new LinkedList<>();
                
				// Without PGP credentials no stored mail is shown and the password prompt opens,
				// so the list holds only the load-more entry. With credentials, an empty store
				// marks the folder refreshed and downloads the default count instead.
				if (accountBean.getPgpPassword() != null && accountBean.getPgpId() != null) {
					list.addAll(mailBeanLinkedList);
					if (list.isEmpty()) {
						refreshedFolderSet.add(tempMailsFolder);
						checkForMails(ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT);
					}
				} else {
					launchAskPassword(accountId);
				}
	            
                // trailing entry rendered as the "load more" button
                final MailBean mailBean = new MailBean();
                mailBean.setAddButtonPosition(true);
                list.add(mailBean);
	            
                loadFromDbListener.loaded(list);
			    
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	emailBeanList.clear();
        	            emailBeanList.addAll(list);
        	            Core.writeLog(TAG, "COUNT " + list.size());

        	            emailListAdapter.notifyDataSetChanged();

        	            // Only the first load of a folder in the shared set checks the server for
        	            // new messages; marking it afterwards keeps later reloads from repeating
        	            // the check.
        	            if (!refreshedFolderSet.contains(tempMailsFolder)) {
							setRefreshing(true);
							receiveNewMessagesOp(false, true);
        	                refreshedFolderSet.add(tempMailsFolder);
        	            }
                    }
                });
			}
			
			@Override
			public void error(Exception e) {
				
			}
		});
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}


	/**
	 * Callback receiving the built list, including its trailing load-more entry.
	 */
	interface LoadFromDbListener {
		void loaded(LinkedList<MailBean> mailBeans);
	}

	@Override
	public void pgpPasswordInserted(AccountBean accountBean) {
		checkPgpKey();
	}

	@Override
	public void keyChanged() {
		checkPgpKey();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
 

	@Override
	public void refreshMailsList(String accountEmailAdress, String mailFolder) {
		Core.writeLog(TAG, "accountEmailAdress " + accountEmailAdress + " mailFolder " + mailFolder);
		Core.writeLog(TAG, "accountId " + accountId + " folder " + folder);
		if (isAlive() && accountId != null && folder != null && accountId.equals(accountEmailAdress) && folder.equals(mailFolder)) {
			Core.writeLog(TAG, "refreshMailsList");
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadFromDb(new LoadFromDbListener() {
						@Override
						public void loaded(LinkedList<MailBean> list) {
							for (NaviDrawerFragmentListenerI listener : getListenerByClass(NaviDrawerFragmentListenerI.class)) {
								listener.messagesListLoaded(list);
							}
						}
					});
				}
			});


			for (ConnectionServiceListenerI listener : getListenerByClass(ConnectionServiceListenerI.class)) {
				listener.refreshFoldersList();
			}
		}
	}

	@Override
	public void refreshListState() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadFromDb(new LoadFromDbListener() {
					@Override
					public void loaded(LinkedList<MailBean> list) {

					}
				});

			}
		});

		for (ConnectionServiceListenerI listener : getListenerByClass(ConnectionServiceListenerI.class)) {
			listener.refreshFoldersList();
		}
	}

	@Override
	public void refreshFoldersList() {

	}

	@Override
	public void startComposing() {
		if (isAlive()) {
			if (accountBean.getPgpPassword() != null && accountBean.getPgpId() != null) {
				Intent intent = new Intent(getActivity(), UniversalFullScreenActivity.class);
				intent.putExtra("FRAGMENT_CLASS_NAME", FragmentNewEmail.class.getName());
				ArrayList<String> bundleList = new ArrayList<>();
				bundleList.add(accountId);
				intent.putExtra("STRING_ARRAY_DATA", bundleList);
				intent.putExtra("STRING_ARRAY_DATA_KEY", FragmentNewEmail.State.NEW_EMAIL.name());
				startActivity(intent);
			} else {
				launchAskPassword(accountId);
			}
		}
	}

	/**
	 * Draws either a mail row or the load-more row, each with its own layout and view holder, from
	 * emailBeanList.
	 */
	class EmailListAdapter extends BaseSwipListAdapter {

		private String encryptedShortMessageBody;
		private Context context;
		private int resource;
		private SimpleDateFormat simpleDateFormat;
		/**
		 * Count of decryptions in flight, raised and lowered by decryptingMessage's threads.
		 */
		int queue;

		public EmailListAdapter(Context context, int resource) {
			this.context = context;
			this.resource = resource;
			encryptedShortMessageBody = getCurrentActivity().getResources().getString(R.string.encrypted);
			// Formats row dates as an abbreviated month and a two-digit day.
			simpleDateFormat = new SimpleDateFormat("MMM dd");
		}

		@Override
		public boolean getSwipEnableByPosition(int position) {
			return position != emailBeanList.size() - 1;
		}

		@Override
		public int getCount() {
			return emailBeanList.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final MailBean mailBean = emailBeanList.get(position);
			if (mailBean.isAddButtonPosition()) {
				view = initAddButton(view, mailBean, parent);
			} else {
				view = initListPosition(view, mailBean, parent, position);
			}
			return view;
		}

		/**
		 * A recycled view is reused only if its tag is an AddButtonHolder, since mail rows and the
		 * button share the recycler. The click listener is rebound each time.
		 */
		private View initAddButton(View view, MailBean mailBean, ViewGroup parent) {

			AddButtonHolder viewHolder;

			if (view == null || !(view.getTag() instanceof AddButtonHolder)) {

				view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.email_list_add_button_item, parent, false);
				viewHolder = new AddButtonHolder();
				viewHolder.email_list_add_button_item_bt = (Button) view.findViewById(R.id.email_list_add_button_item_bt);

				view.setTag(viewHolder);

			} else {
				viewHolder = (AddButtonHolder) view.getTag();
			}

			viewHolder.email_list_add_button_item_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (accountBean.getPgpPassword() != null && accountBean.getPgpId() != null) {
						// The load-more entry is not a mail, so it is excluded: 21 entries mean 20
						// mails, and 20 plus the default download count is requested. A lone
						// button leaves size at 1.
						int size = emailBeanList.size();
						if (size > 1) {
							--size;
						}
						checkForMails(size + ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT);
					} else {
						launchAskPassword(accountId);
					}
				}
			});

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Nullable
		@Override
		public MailBean getItem(int position) {
			return emailBeanList.get(position);
		}

		class AddButtonHolder {
			Button email_list_add_button_item_bt;
		}

		/**
		 * Reuses a view only if it carries a ListPositionHolder, then sets every field, including
		 * visibility, because a recycled row keeps the previous mail's state.
		 */
		private View initListPosition(View view, final MailBean mailBean, ViewGroup viewGroup, final int position) {
			ListPositionHolder viewHolder;

			if (view == null || !(view.getTag() instanceof ListPositionHolder)) {

				view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.email_list_item, viewGroup, false);
				viewHolder = new ListPositionHolder();
				viewHolder.email_list_item_email_adress_tv = (TextView) view.findViewById(R.id.email_list_item_email_adress_tv);
				viewHolder.email_list_item_email_header_tv = (TextView) view.findViewById(R.id.email_list_item_email_header_tv);
				viewHolder.email_list_item_email_body_tv = (TextView) view.findViewById(R.id.email_list_item_email_body_tv);
				viewHolder.email_list_item_email_date_tv = (TextView) view.findViewById(R.id.email_list_item_email_date_tv);
				viewHolder.email_list_item_email_icon_iv = (ImageView) view.findViewById(R.id.email_list_item_email_icon_iv);
				viewHolder.email_list_item_locked_padlock_iv = (ImageView) view.findViewById(R.id.email_list_item_locked_padlock_iv);
				viewHolder.email_list_item_ll = (LinearLayout) view.findViewById(R.id.email_list_item_ll);
				view.setTag(viewHolder);

			} else {
				viewHolder = (ListPositionHolder) view.getTag();
			}

			if (mailBean.isEncrypted()) {
				viewHolder.email_list_item_locked_padlock_iv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.email_list_item_locked_padlock_iv.setVisibility(View.INVISIBLE);
			}

			fillShortMessage(viewHolder.email_list_item_email_body_tv, mailBean, position);

			// Read mails use the light background with primary text and the dark padlock; unread
			// mails use the accent background with light text and the white padlock.
			if (mailBean.isRead()) {
				viewHolder.email_list_item_ll.setBackgroundColor(getCurrentActivity().getResources().getColor(R.color.primary_light));
				setTextColor(getCurrentActivity().getResources().getColor(R.color.primary_text), viewHolder.email_list_item_email_adress_tv, viewHolder.email_list_item_email_header_tv, viewHolder.email_list_item_email_body_tv, viewHolder.email_list_item_email_date_tv);
				viewHolder.email_list_item_locked_padlock_iv.setImageDrawable(getCurrentActivity().getResources().getDrawable(R.drawable.locked_padlock));
			} else {
				viewHolder.email_list_item_ll.setBackgroundColor(getCurrentActivity().getResources().getColor(R.color.accent));
				setTextColor(getCurrentActivity().getResources().getColor(R.color.primary_light), viewHolder.email_list_item_email_adress_tv, viewHolder.email_list_item_email_header_tv, viewHolder.email_list_item_email_body_tv, viewHolder.email_list_item_email_date_tv);
				viewHolder.email_list_item_locked_padlock_iv.setImageDrawable(getCurrentActivity().getResources().getDrawable(R.drawable.locked_padlock_white));
			}

			String adress = mailBean.getEmailAdress();
			// A recycled row that once hid a field shows it again for a mail that has it.
			if (adress == null || adress.trim().isEmpty()) {
				viewHolder.email_list_item_email_adress_tv.setVisibility(View.GONE);
			} else {
				viewHolder.email_list_item_email_adress_tv.setVisibility(View.VISIBLE);
				viewHolder.email_list_item_email_adress_tv.setText(adress);
			}

			String header = mailBean.getHeader();
			if (header == null || header.trim().isEmpty()) {
				viewHolder.email_list_item_email_header_tv.setVisibility(View.GONE);
			} else {
				viewHolder.email_list_item_email_header_tv.setVisibility(View.VISIBLE);
				viewHolder.email_list_item_email_header_tv.setText(header);

			}

			String date = simpleDateFormat.format(mailBean.getDate());
			// Hides the date view when the formatted text is empty; the date itself is always
			// passed to the formatter.
			if (date == null || date.trim().isEmpty()) {
				viewHolder.email_list_item_email_date_tv.setVisibility(View.GONE);
			} else {
				viewHolder.email_list_item_email_date_tv.setVisibility(View.VISIBLE);
				viewHolder.email_list_item_email_date_tv.setText(date);
			}

			// Builds an 80 by 80 avatar bitmap from the sender address on every bind.
			viewHolder.email_list_item_email_icon_iv.setImageBitmap(ConstCryptoMail.createBitmap(mailBean.getEmailAdress(), context, 80, 80));

			// A row tap forwards the bound mail to every navigation listener; the listener is
			// replaced on each bind, so a recycled row opens its current mail.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (NaviDrawerFragmentListenerI listener : getListenerByClass(NaviDrawerFragmentListenerI.class)) {
						listener.messageSelected(mailBean);
					}
				}
			});

			return view;
		}

		/**
		 * Clears the body first so a recycled row never shows the previous mail's text. Encrypted
		 * mails show the fixed "encrypted" label, and other mails with a non-empty short body go
		 * to decryptingMessage.
		 */
		private void fillShortMessage(final TextView email_list_item_email_body_tv, final MailBean mailBean, final int position) {
			String shortMessageBody = mailBean.getShortMessageBody();

			email_list_item_email_body_tv.setText("");
			// marks which mail the recycled view shows now, for decryptions still running
			email_list_item_email_body_tv.setTag(shortMessageBody);

			if (mailBean.isEncrypted()) {

				email_list_item_email_body_tv.setText(encryptedShortMessageBody);

			} else if (shortMessageBody != null && !shortMessageBody.isEmpty()) {
				decryptingMessage(email_list_item_email_body_tv, shortMessageBody, position);
			}
		}

		/**
		 * Runs decryption on a new thread. When more than five are in flight, it waits a second
		 * and drops the row if it has scrolled away, lowering the counter before returning.
		 */
		private void decryptingMessage(final TextView bodyTextView, final String shortMessageBody, final int position) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					// when many decryptions are pending, wait and skip rows that scrolled out of view
					queue++;
					if (queue > 5) {
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							Core.writeLogError(TAG, e);
						}

						// The range is inclusive at both ends: with firstVisibleItem 10 and
						// visibleItemCount 6, positions 10 to 16 are still decrypted, while 9 or
						// 17 return early.
						if(position < firstVisibleItem || position > firstVisibleItem+visibleItemCount)
						{
							Core.writeLog(TAG, "RETURN " + queue);
							queue--;
							return;
						}
					}


					gpgManagerI.decryptMessage(accountBean.getPgpId(), shortMessageBody, accountBean.getPgpPassword(), new GPGManagerStringAnswerListener() {
						@Override
						public void resultOk(String answer) {
							setText(answer);
						}

						@Override
						public void resultError(Exception e) {
							Core.writeLogError(TAG, e);
							// On a decryption error the short body is shown as stored.
							setText(shortMessageBody);
						}



						public void setText(final String text) {

							// Lowered before posting, so the counter reflects finished decryptions
							// even if the row is no longer shown.
							queue--;

							handler.post(new Runnable() {
								@Override
								public void run() {
									// The TextView may have been recycled for another row by the
									// time decryption returns; its tag tells whether it still
									// shows this mail.
									if (bodyTextView.isShown() && shortMessageBody.equals(bodyTextView.getTag())) {
										bodyTextView.setText(text);
									}
								}
							});
						}
					});

				}
			}).start();

		}

		/**
		 * Applies one color to each given TextView; the varargs form covers the four row texts in
		 * one call.
		 */
		public void setTextColor(int color, TextView... textView) {
			for (TextView view : textView) {
				view.setTextColor(color);
			}
		}

		class ListPositionHolder {
			TextView email_list_item_email_adress_tv;
			TextView email_list_item_email_header_tv;
			TextView email_list_item_email_body_tv;
			TextView email_list_item_email_date_tv;
			ImageView email_list_item_locked_padlock_iv;
			ImageView email_list_item_email_icon_iv;
			LinearLayout email_list_item_ll;
		}
	}
}
