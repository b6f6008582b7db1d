/*
 * Bound service that lets other apps request feed updates through Android Messenger messages. A
 * client registers with message 1, which stores its reply Messenger and data bundle and resumes
 * the network. It unregisters with message 2, which may pause the network. Message 3 starts an
 * update for every registered client: the service arms a timeout, refreshes the feeds file, then
 * finds or adds the section and fetches it, and SectionUpdateObserver reports the outcome. All
 * replies go through sendReply, which must run on the main thread and clears the request's
 * timeout. The handler, the timeout tasks and the observers share the clients, clientBundles and
 * timeouts state.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;
import android.support.v4.util.ArrayMap;

import flipboard.io.NetworkManager;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.Section;
import flipboard.toolbox.AppStateHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessengerService extends Service {

    public static Log log = Log.getLog("library server");

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> clients = new ArrayList<Messenger>(1);
    /**
     * Holds the data bundle each client sent when it registered; sendSectionUpdate later reads the
     * package name and library version from it.
     */
    Map<Messenger, Bundle> clientBundles = new ArrayMap<Messenger, Bundle>();
    /** The timeout of each client's pending update, by client and response key; a reply to it drops it. */
    Map<Pair<Messenger, String>, Runnable> timeouts = new ArrayMap<Pair<Messenger, String>, Runnable>();

    /**
     * Handler of incoming messages from clients.
     */

    class IncomingHandler extends Handler {
        /**
         * The handler is built when the service object is constructed, which happens on the main
         * thread, so messages are handled there and sendReply's main-thread check holds.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    NetworkManager.INSTANCE.resumeNetwork();
                    log.debug("resuming network");

                    // Registering twice adds the Messenger to the list twice, but the map keeps a
                    // single entry for it.
                    clients.add(msg.replyTo);
                    clientBundles.put(msg.replyTo, msg.getData());
                    break;
                case 2:
                    // remove drops only the first occurrence, so a client registered twice stays
                    // in the list.
                    clients.remove(msg.replyTo);
                    clientBundles.remove(msg.replyTo);
                    // The network pauses only when the last client leaves while the app is in the
                    // background.
                    if (clients.isEmpty() && !AppStateHelper.isInForeground()) {
                        NetworkManager.INSTANCE.pauseNetwork();
                        log.debug("pausing network");
                    }
                    break;
                case 3:
                    // Every registered client gets its own reply for this request, not only the
                    // sender. Walking the list backwards lets continue skip one client without
                    // disturbing the rest.
                    for (int i=clients.size()-1; i>=0; i--) {
                        final Bundle bundle = msg.getData();
                        log.debug("update triggered: %s", bundle.getString("token") + " " +
                                bundle.getString("categoryId") + " " +
                                bundle.getString("pageKey") + " " +
                                bundle.getString("contentType") + " " +
                                bundle.getString("country"));

                        final String categoryId = bundle.getString("categoryId");
                        // For example, categoryId "news", country "US" and contentType "TEXT" give
                        // "news_US_TEXT". The client matches the reply to its request by this
                        // responseKey.
                        final String key = categoryId + "_" + bundle.getString("country") + "_" + bundle.getString("contentType");
                        final Messenger client = clients.get(i);
                        final FLFeedItemContentProvider.ContentType type;
                        final Locale locale;
                        try {
                            // A null content type, language or country throws
                            // NullPointerException, and an unknown type name throws
                            // IllegalArgumentException. Either one is answered with
                            // INVALID_ARGUMENTS.
                            type = FLFeedItemContentProvider.ContentType.valueOf(bundle.getString("contentType"));
                            locale = new Locale(bundle.getString("language"), bundle.getString("country"));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            // A missing or unknown content type, or a missing language or country.
                            sendReply(key, false, client, ErrorMessage.INVALID_ARGUMENTS.toString());
                            continue;
                        }
                        // The interval is in seconds, so a setting of 30 posts the task 30,000 ms
                        // later.
                        final int timeout = ConfigManager.getConfigSetting().FeedFetchLibraryTimeoutInterval;
                        final Pair<Messenger, String> request = Pair.create(client, key);
                        // The identity check matters when the same client and key are requested
                        // again. The newer task replaces this one in the map, so the older one
                        // stays silent, and once sendReply has removed the entry no task fires.
                        Runnable timeoutTask = new Runnable() {
                            @Override
                            public void run() {
                                // Only a request not yet answered is answered with the timeout.
                                if (clients.contains(client) && timeouts.get(request) == this) {
                                    log.warn("Timeout of %d seconds has occured while fetching items for library, replying error", timeout);
                                    sendReply(key, false, client, ErrorMessage.TIMEOUT.toString());
                                }
                            }
                        };
                        timeouts.put(request, timeoutTask);
                        FlipboardManager.instance.postDelayed(timeout * 1000L, timeoutTask);


                        // The feeds file fetched again; the section update follows its next copy.
                        RemoteWatchedFile watchedFile = FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json");
                        // first() takes one emission and then unsubscribes. observeOn moves the
                        // section update onto the main thread, where sendReply requires it to run.
                        watchedFile.observeUpdates().first().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RemoteWatchedFile>() {
                            @Override
                            public final void onNext(RemoteWatchedFile file) {
                                log.debug("feeds file ready");
                                sendSectionUpdate();
                            }

                            @Override
                            public final void onError(Throwable e) {
                                // A failed refresh still goes on, and getSectionId then reads
                                // whatever local copy of the file exists.
                                log.warn("feeds file failed: %s", e);
                                sendSectionUpdate();
                            }

                            @Override
                            public final void onCompleted() {
                            }

                            private void sendSectionUpdate() {
                                Log.mainLog.debug("doing the section update");

                                // The bundle is null if the client has unregistered in the
                                // meantime; the fetch then goes ahead with empty extras.
                                final Bundle clientBundle = clientBundles.get(client);
                                Bundle extra = new Bundle();
                                if (clientBundle != null) {
                                    extra.putString("apic", clientBundle.getString("AppPackageName"));
                                    extra.putString("apiv", clientBundle.getString("LibraryVersion"));
                                    // The token comes from this request's bundle, not from the
                                    // registration data.
                                    extra.putString("apit", bundle.getString("token"));
                                }

                                if (NetworkManager.INSTANCE.isConnectionAllowed()) {
                                    final String sectionId = RemoteServiceUtil.getSectionId(categoryId, locale, type);
                                    if (sectionId != null) {
                                        IncomingHandler handler = IncomingHandler.this;
                                        String pageKey = bundle.getString("pageKey");

                                        if (sectionId == null) {
                                            Log.mainLog.warn("Invalid section id for: %s", key);
                                            handler.getService().sendReply(key, false, client, ErrorMessage.INVALID_ARGUMENTS.toString());
                                        } else {
                                            // A section the user does not have yet is created,
                                            // marked as a library section and added to the user
                                            // before fetching.
                                            Section section = FlipboardManager.instance.getUser().findSection(sectionId);
                                            if (section == null) {
                                                // The user doesn't have this section yet, so add it as a library section.
                                                Log.mainLog.warn("Adding section to Flipboard: " + key);
                                                section = new Section(sectionId, null, null, null, null, false);
                                                section.getMeta2().setLibrarySection(true);
                                                FlipboardManager.instance.getUser().addSection(section);
                                            }
                                            // The observer answers the client once this section's
                                            // update ends.
                                            section.addObserver(new SectionUpdateObserver(handler, client, key));

                                            // With a page key the fetch continues from that page;
                                            // without one it fetches the newest items.
                                            if (pageKey != null) {
                                                section.fetchMore(true, pageKey, extra);
                                            } else {
                                                section.fetchNew(true, extra, -1);
                                            }
                                        }
                                    } else {
                                        // No section for this category, locale and content type in the feeds file.
                                        sendReply(key, false, client, ErrorMessage.INVALID_ARGUMENTS.toString());
                                    }
                                } else {
                                    sendReply(key, false, client, ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                }
                            }
                        });
                        // refresh is called after the subscription above is in place.
                        watchedFile.refresh();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * SectionUpdateObserver reaches the service's clients and sendReply through this.
         */
        final MessengerService getService() {
            return MessengerService.this;
        }
    }

    /** The RemoteWatchedFile that contains the external library feed data. */
    RemoteWatchedFile watchedFile;

    /**
     * Clients receive these names as strings through toString, for example "TIMEOUT".
     */
    enum ErrorMessage {
        INVALID_ARGUMENTS,
        NO_NETWORK_CONNECTIVITY,
        TIMEOUT
    }

    /**
     * The timeout entry is removed first, so a timeout task that runs later finds no entry and
     * stays silent. The reply uses what 3, and errorMessage is added only when success is false. A
     * RemoteException, as when the client is gone, is only logged.
     */
    final void sendReply(String key, boolean success, Messenger client, String errorMessage) {
        FlipboardUtil.assertMainThread("MessengerService:reply");
        timeouts.remove(Pair.create(client, key));
        try {
            Message msg = Message.obtain(null, 3);
            msg.replyTo = messenger;

            Bundle bundle = new Bundle();
            bundle.putString("responseKey", key);
            bundle.putBoolean("result", success);
            if (!success) {
                bundle.putString("errorMessage", errorMessage);
            }
            msg.setData(bundle);
            client.send(msg);
        } catch (RemoteException e) {
            log.warn("Message not recieved");
            Log.mainLog.warnException(e);
        }
    }

    /**
     * Every reply names this Messenger as replyTo, and onBind hands out its binder.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // onBind assigns the feeds file field; the message handling above fetches it again each
        // time.
        watchedFile = FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json");
        return messenger.getBinder();
    }
}
