/*
 * Waits on one section for the end of an update started by MessengerService and sends the client
 * exactly one reply for it. On a terminal message it detaches itself, and then on the main thread
 * counts that section's cached items. It replies with success only when the update ended normally
 * or with RELOGIN and at least one item is cached, and with failure otherwise. The handler gives
 * access to the service's client list and its sendReply.
 */
package flipboard.remoteservice;

import android.os.Messenger;

import flipboard.io.SectionDataCache;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

class SectionUpdateObserver implements Observer {
    final MessengerService.IncomingHandler handler;
    final Messenger client;
    final String key;

    SectionUpdateObserver(MessengerService.IncomingHandler handler, Messenger client, String key) {
        this.handler = handler;
        this.client = client;
        this.key = key;
    }

    @Override
    public final void notify(final Object observable, final Object data, Object arg) {
        final Section section = (Section) observable;
        Section.Message message = (Section.Message) data;

        if (message == Section.Message.END_UPDATE || message == Section.Message.EXCEPTION || message == Section.Message.RELOGIN) {
            // Detaching right away keeps later updates of the same section from sending a second
            // reply for this request.
            section.removeObserver(this);
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Only whether the count is above zero matters.
                    for (FeedItem item : SectionDataCache.getItems(section.getSectionId())) {
                        count++;
                    }
                    MessengerService service = handler.getService();
                    // A client that unregistered in the meantime gets no reply.
                    if (service.clients.contains(client)) {
                        if ((data == Section.Message.END_UPDATE || data == Section.Message.RELOGIN) && count > 0) {
                            MessengerService.log.debug("sending success from onUpdate");
                            service.sendReply(key, true, client, null);
                        } else {
                            // EXCEPTION, or a normal end with no cached items, gives this failure
                            // text, which includes the section title.
                            String errorMessage = "No items found for section: " + section.title;
                            MessengerService.log.debug("sending failure from onUpdate: %s", errorMessage);
                            service.sendReply(key, false, client, errorMessage);
                        }
                    } else {
                        MessengerService.log.warn("Client no longer active to receive section update: %s", section.title);
                    }
                }
            });
        }
    }
}
