import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 21-25: ChatCanvas screens in the emulator log in through YahooSession to the YMSG
 * stand-in (stubs/YmsgServer) on free ports of 127.0.0.1 and talk to each other.
 */
public class YahooSessionTest extends EmulatorHarness {

    private YmsgServer server;
    private final List<ChatCanvas> canvases = new ArrayList<ChatCanvas>();

    @Before
    public void startServer() throws Exception {
        server = new YmsgServer("stubs/yahoo-users.txt");
        server.start(0, 0);
        System.setProperty("chatbox.yahooHost", "127.0.0.1");
        System.setProperty("chatbox.yahooPort", String.valueOf(server.getPort()));
        System.setProperty("chatbox.fileTransferHost", "127.0.0.1:" + server.getHttpPort());
    }

    @After
    public void stopServer() throws Exception {
        for (ChatCanvas canvas : canvases) {
            YahooSession session = session(canvas);
            if (session != null) {
                session.close();
            }
        }
        server.stop();
    }

    private static YahooSession session(ChatCanvas canvas) throws Exception {
        return (YahooSession) get(canvas, "yahooSession");
    }

    private static ChatListModel contacts(ChatCanvas canvas) throws Exception {
        return (ChatListModel) get(canvas, "yahooContacts");
    }

    /** The text of the alert on show (ChatCanvas keeps one AlertDialog). */
    private static String alert() throws Exception {
        Field instance = AlertDialog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return (String) get(instance.get(null), "message");
    }

    /** Null until the session's thread has opened the chat: getChatItem here would open it too. */
    private static String lastText(ChatCanvas canvas, String friend) throws Exception {
        Conversation chat = contacts(canvas).findContact(friend) == null ? null : contacts(canvas).getChatItem(friend);
        return chat == null || chat.getPartCount() == 0 ? null : chat.getPart(chat.getPartCount() - 1).text;
    }

    /** A fresh chat screen that logs in the way the Yahoo! login form (802 in mode 15) does. */
    private ChatCanvas open(final String id, final String password) throws Exception {
        final Chatbox chatbox = EmulatorHarness.start();
        final ChatCanvas[] canvas = new ChatCanvas[1];
        final Exception[] failure = new Exception[1];
        EmulatorHarness.onEventThread(new Runnable() {
            public void run() {
                try {
                    canvas[0] = new ChatCanvas(chatbox, new ChatboxConnection(), null);
                    Method connect = ChatCanvas.class.getDeclaredMethod("connectYahoo", String.class, String.class);
                    connect.setAccessible(true);
                    connect.invoke(canvas[0], id, password);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        canvases.add(canvas[0]);
        return canvas[0];
    }

    private ChatCanvas login(String id, String password) throws Exception {
        final ChatCanvas canvas = open(id, password);
        await(id + " logged in", new Check() {
            public boolean holds() throws Exception {
                return ((Integer) get(canvas, "yahooState")).intValue() == 2;
            }
        });
        return canvas;
    }

    /** As the status line of an open chat shows it (ChatCanvas updates the active chats). */
    private static Check online(final ChatCanvas canvas, final String friend, final boolean online) {
        return new Check() {
            public boolean holds() throws Exception {
                Presence contact = contacts(canvas).findContact(friend);
                return contact != null && contact.statusSet == online;
            }
        };
    }

    @Test
    public void job21LoginGroupsAndLogout() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        assertNotNull(contacts(alice).findGroup("Friends"));
        assertNotNull(contacts(alice).findGroup("Work"));
        assertTrue(!contacts(alice).findContactInGroups("bob").statusSet);
        contacts(alice).getChatItem("bob");

        ChatCanvas bob = login("bob", "banana");
        assertTrue("bob sees alice online in his group", contacts(bob).findContactInGroups("alice").statusSet);
        await("alice sees bob online", online(alice, "bob", true));

        command(bob, 3);
        await("alice sees bob offline", online(alice, "bob", false));

        final ChatCanvas wrong = open("carol", "plum");
        await("a wrong password is refused", new Check() {
            public boolean holds() throws Exception {
                return session(wrong) == null;
            }
        });
        assertEquals(0, ((Integer) get(wrong, "yahooState")).intValue());
        assertEquals("Login gagal : Incorrect password", alert());
    }

    @Test
    public void job22Status() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        contacts(alice).getChatItem("bob");
        ChatCanvas bob = login("bob", "banana");
        await("alice sees bob", online(alice, "bob", true));

        command(bob, 132);
        await("busy", new Check() {
            public boolean holds() throws Exception {
                return "Busy".equals(contacts(alice).findContact("bob").message);
            }
        });
        assertEquals(2, contacts(alice).findContact("bob").availability);

        session(bob).setStatusText("In a meeting", true);
        await("custom text", new Check() {
            public boolean holds() throws Exception {
                return "In a meeting".equals(contacts(alice).findContact("bob").message);
            }
        });
        assertEquals(2, contacts(alice).findContact("bob").availability);

        command(bob, 134);
        await("invisible looks offline", online(alice, "bob", false));
        command(bob, 131);
        await("available again", online(alice, "bob", true));
        assertEquals(0, contacts(alice).findContact("bob").availability);
    }

    @Test
    public void job23ChatBuzzAndOfflineNotice() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        final ChatCanvas bob = login("bob", "banana");

        session(alice).sendMessage("bob", "<font face=\"Arial\">\u001B[1mhalo</font> bob");
        await("bob receives the cleaned text", new Check() {
            public boolean holds() throws Exception {
                return "halo bob".equals(lastText(bob, "alice"));
            }
        });
        session(bob).sendMessage("alice", "<ding>");
        await("alice is buzzed", new Check() {
            public boolean holds() throws Exception {
                return "''BUZZ!!!''".equals(lastText(alice, "bob"));
            }
        });

        session(alice).sendMessage("carol", "see you");
        Thread.sleep(200);
        final ChatCanvas carol = login("carol", "cherry");
        await("carol gets the offline notice", new Check() {
            public boolean holds() throws Exception {
                return "see you".equals(lastText(carol, "alice"));
            }
        });
    }

    @Test
    public void job24Friends() throws Exception {
        final ChatCanvas carol = login("carol", "cherry");
        session(carol).addFriend("dave", "Friends", "hi dave");
        await("dave added to carol's group", new Check() {
            public boolean holds() throws Exception {
                return contacts(carol).findContactInGroups("dave") != null;
            }
        });
        contacts(carol).getChatItem("dave");

        final ChatCanvas dave = login("dave", "durian");
        await("dave is asked", new Check() {
            public boolean holds() throws Exception {
                return get(dave, "pendingRequest") != null;
            }
        });
        assertEquals("carol", ((BaseException) get(dave, "pendingRequest")).getSender());
        command(dave, 9997);
        await("carol sees dave after he accepts", online(carol, "dave", true));

        final ChatCanvas bob = login("bob", "banana");
        session(bob).addFriend("dave", "Friends", null);
        await("dave is asked by bob", new Check() {
            public boolean holds() throws Exception {
                BaseException request = (BaseException) get(dave, "pendingRequest");
                return "bob".equals(request.getSender());
            }
        });
        command(dave, 190);
        await("bob sees the rejection", new Check() {
            public boolean holds() throws Exception {
                return "dave menolak permintaanmu menambahkannya sebagai temanmu".equals(alert());
            }
        });

        session(carol).removeFriend("dave", "Friends");
        await("dave removed", new Check() {
            public boolean holds() throws Exception {
                return contacts(carol).findContactInGroups("dave") == null;
            }
        });
    }

    @Test
    public void job25FileOfferAndPhoto() throws Exception {
        final ChatCanvas alice = login("alice", "apple");
        final ChatCanvas bob = login("bob", "banana");
        final byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

        alice.setCredentials("bob", null);
        alice.sendFile(0, "photo.jpg", "image/jpeg", photo);
        await("bob is offered the photo", new Check() {
            public boolean holds() throws Exception {
                return get(bob, "pendingFileTransfer") != null;
            }
        });
        assertEquals("alice", ((String[]) get(bob, "fieldValues"))[1]);
        command(bob, 175);
        assertEquals("photo.jpg|" + Base64Codec.encode(photo), lastText(bob, "alice"));
    }
}
