/*
 * Keeps the chat client's state in MIDP record stores and mirrors it into public fields of the
 * owning Chatbox. Login, settings and the loading-image/ticker data each live as one record in
 * their own store, written and read field by field with DataOutputStream and DataInputStream, so
 * each load method must read in exactly the order its save method writes. On an empty store, each
 * load method creates the first record by calling the matching save with current or default
 * values, and the save methods update the Chatbox fields before writing. Static helpers keep short
 * texts in a cache store addressed by record id. Conversation history records are appended by
 * saveConversation and read back by the two queryHistory variants, which build a filter and
 * comparator over the record header and hand them to readHistory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChatController {
	/**
	 * Owner whose public fields are the in-memory copy of every value this class loads or saves;
	 * the methods read and write those fields directly.
	 */
	private Chatbox chatbox;
	/**
	 * Encoded text of the current loading image, set by loadAd, loadDefaultLoadingImage or
	 * setLoadingImage and written unchanged by saveAd, so a ticker update can rewrite the ad
	 * record without touching the image.
	 */
	private String loadingImageData;

	public ChatController(Chatbox owner) {
		chatbox = owner;
	}

	/**
	 * Reads the single login record into the Chatbox fields, or creates a first record through
	 * saveLogin when the store is empty. Any exception is printed, and fields read before the
	 * failure keep their new values.
	 */
	public final void loadLogin() {
		RecordStore recordStore;
		RecordEnumeration recordEnum;
		int recordId;
		byte[] raw;
		ByteArrayInputStream bais;
		DataInputStream dis;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.login", true);
			if (recordStore.getNumRecords() > 0) {
				// Only the first record the enumeration yields is used; with no filter or
				// comparator the order is up to the implementation, but saveLoginRecord never adds
				// a record when one already exists.
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				// The buffer is four bytes longer than the record and those trailing bytes stay
				// zero, so a read that runs a little past the stored data gets an empty string
				// from readUTF or false from readBoolean rather than an EOFException.
				raw = new byte[recordStore.getRecordSize(recordId) + 4];
				// ByteArrayInputStream reads the array in place, so wrapping it before getRecord
				// fills it still sees the record bytes.
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				recordStore.getRecord(recordId, raw, 0);
				// read from savestate
				chatbox.userId = dis.readUTF();
				chatbox.password = dis.readUTF();
				chatbox.selfName = dis.readUTF();
				chatbox.yahooId = dis.readUTF();
				chatbox.yahooPassword = dis.readUTF();
				chatbox.yahooAutoLogin = dis.readBoolean();
				chatbox.autoLogin = dis.readBoolean();
				chatbox.saveAccount = dis.readBoolean();
				dis.close();
				bais.close();
				recordEnum.destroy();
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
				// Creates the first record; afterwards the Chatbox fields hold the defaults chosen
				// in saveLoginRecord rather than anything read back.
				saveLogin("", "", chatbox.selfName, chatbox.autoLogin, chatbox.saveAccount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the account fields into the Chatbox and persists them together with the yahooId,
	 * yahooPassword and yahooAutoLogin values already held there; saveLoginRecord may then
	 * overwrite what was passed in.
	 */
	public final void saveLogin(String userId, String password, String selfName,
			boolean autoLogin, boolean saveAccount) {
		chatbox.userId = userId;
		chatbox.password = password;
		chatbox.selfName = selfName;
		chatbox.autoLogin = autoLogin;
		chatbox.saveAccount = saveAccount;
		saveLoginRecord();
	}

	/**
	 * Stores the yahoo values and then rewrites the whole login record. If account saving is off
	 * or userId or password is empty, these values are wiped along with everything else, and if
	 * either yahoo string is empty, all three are cleared.
	 */
	public final void setStatus(String yahooId, String yahooPassword, boolean yahooAutoLogin) {
		chatbox.yahooId = yahooId;
		chatbox.yahooPassword = yahooPassword;
		chatbox.yahooAutoLogin = yahooAutoLogin;
		saveLoginRecord();
	}

	/**
	 * Normalises the Chatbox login fields, serialises them in the order loadLogin reads them, and
	 * overwrites the store's first record, or adds one if the store is empty.
	 */
	private void saveLoginRecord() {
		RecordStore recordStore;
		RecordEnumeration recordEnum;
		int recordId;
		//to save state in this step
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] data;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.login", true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Normalisation runs before writing, so callers can see their values replaced. When
			// account saving is off or the user id or password is empty, the whole login state is
			// reset to defaults, including selfName "Me". A first-run save from loadLogin always
			// takes this branch because it passes empty strings.
			if (!chatbox.saveAccount || chatbox.userId.equals("") || chatbox.password.equals("")) {
				chatbox.userId = "";
				chatbox.password = "";
				chatbox.selfName = "Me";
				chatbox.yahooId = "";
				chatbox.yahooPassword = "";
				chatbox.saveAccount = false;
				chatbox.autoLogin = false;
				chatbox.yahooAutoLogin = false;
			} else if (chatbox.yahooId.equals("") || chatbox.yahooPassword.equals("")) {
				chatbox.yahooAutoLogin = false;
				chatbox.yahooId = "";
				chatbox.yahooPassword = "";
			}
			// Five strings followed by three booleans; changing this order or adding a field needs
			// the same change in loadLogin, which reads by position.
			dos.writeUTF(chatbox.userId);
			dos.writeUTF(chatbox.password);
			dos.writeUTF(chatbox.selfName);
			dos.writeUTF(chatbox.yahooId);
			dos.writeUTF(chatbox.yahooPassword);
			dos.writeBoolean(chatbox.yahooAutoLogin);
			dos.writeBoolean(chatbox.autoLogin);
			dos.writeBoolean(chatbox.saveAccount);
			dos.flush();
			data = baos.toByteArray();

			// A failure of setRecord or addRecord, such as a full store, is swallowed; the Chatbox
			// fields already hold the new values, so memory and storage then differ until a later
			// save succeeds.
			if (recordStore.getNumRecords() > 0) {
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				try {
					recordStore.setRecord(recordId, data, 0, data.length);
				} catch (Exception ignored) {
				}
				recordEnum.destroy();
			} else {
				try {
					recordStore.addRecord(data, 0, data.length);
				} catch (Exception ignored) {
				}
			}

			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the settings record the same way loadLogin does, but from its own store, and resolves
	 * the stored theme index into chatbox.theme. On an empty store, the current in-memory settings
	 * become the first record.
	 */
	public final void loadSettings() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		byte[] raw;
		ByteArrayInputStream bais;
		DataInputStream dis;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.setting", true);
			if (recordStore.getNumRecords() > 0) {
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				raw = new byte[recordStore.getRecordSize(recordId) + 4];
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				recordStore.getRecord(recordId, raw, 0);

				// The field order must match saveSettings: boolean, int, int, three booleans, then
				// themeIndex as an int.
				chatbox.soundAlert = dis.readBoolean();
				chatbox.volume = dis.readInt();
				chatbox.alertSound = dis.readInt();
				chatbox.vibrateAlert = dis.readBoolean();
				chatbox.showOffline = dis.readBoolean();
				chatbox.directTextEditing = dis.readBoolean();
				chatbox.themeIndex = dis.readInt();
				// to reload the session
				chatbox.theme = chatbox.colorThemes.getTheme(chatbox.themeIndex);
				dis.close();
				bais.close();
				recordEnum.destroy();
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
				// Because themeIndex is passed unchanged, saveSettings keeps the current theme
				// object and only writes the record.
				saveSettings(chatbox.soundAlert, chatbox.volume, 
						chatbox.alertSound, chatbox.vibrateAlert, 
						chatbox.showOffline, chatbox.directTextEditing, chatbox.themeIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the Chatbox settings fields and writes them as one record in the order loadSettings
	 * reads. The fields are set before the write, so they change even when setRecord or addRecord
	 * fails silently.
	 */
	public final void saveSettings(boolean soundAlert, int volume, int alertSound, boolean vibrateAlert,
			boolean showOffline, boolean directTextEditing, int themeIndex) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		//to save state in this step
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] data;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.setting", true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			boolean needsLoadProfile = false;
			// The profile is reloaded only when the index changes, and this is compared before
			// themeIndex is overwritten below. On first run loadSettings passes the current
			// index, so the session in memory is kept as is.
			if (themeIndex != chatbox.themeIndex) {
				needsLoadProfile = true;
			}
			if (needsLoadProfile) {
				// getTheme runs before any field below is assigned, so if it throws, the catch
				// skips every assignment and the write, and all settings keep their old values.
				chatbox.theme = chatbox.colorThemes.getTheme(themeIndex);
			}
			chatbox.soundAlert = soundAlert;
			chatbox.volume = volume;
			chatbox.alertSound = alertSound;
			chatbox.vibrateAlert = vibrateAlert;
			chatbox.showOffline = showOffline;
			chatbox.directTextEditing = directTextEditing;
			chatbox.themeIndex = themeIndex;
			dos.writeBoolean(soundAlert);
			dos.writeInt(volume);
			dos.writeInt(alertSound);
			dos.writeBoolean(vibrateAlert);
			dos.writeBoolean(showOffline);
			dos.writeBoolean(directTextEditing);
			dos.writeInt(themeIndex);
			dos.flush();
			data = baos.toByteArray();

			if (recordStore.getNumRecords() > 0) {
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				try {
					recordStore.setRecord(recordId, data, 0, data.length);
				} catch (Exception ignored) {
				}
				recordEnum.destroy();
			} else {
				try {
					recordStore.addRecord(data, 0, data.length);
				} catch (Exception ignored) {
				}
			}

			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the update time, the encoded loading image, the ticker update time and the ticker text
	 * from the ad store, and rebuilds chatbox.loadingImage from the decoded bytes. An empty store
	 * gets the bundled image and fixed ticker defaults, which are saved straight away.
	 */
	public final void loadAd() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		byte[] raw;
		ByteArrayInputStream bais;
		DataInputStream dis;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.ad", true);
			if (recordStore.getNumRecords() > 0) {
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				raw = new byte[recordStore.getRecordSize(recordId) + 4];
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				recordStore.getRecord(recordId, raw, 0);
				// read from savestate
				chatbox.imageUpdateTime = dis.readUTF();
				loadingImageData = dis.readUTF();
				// An empty stored loading image falls back to the bundled default image, which also sets
				// loadingImageData again for the next save.
				if (loadingImageData == null || loadingImageData.equals("")) {
					loadDefaultLoadingImage();
				} else {
					// A stored string that does not decode to a valid image makes createImage
					// throw; the two ticker fields after it are then not read and keep their
					// previous values.
					byte[] ad = Base64Codec.decode(loadingImageData);
					chatbox.loadingImage = Image.createImage(ad, 0, ad.length);
				}
				chatbox.tickerUpdateTime = dis.readUTF();
				chatbox.tickerText = dis.readUTF();
				dis.close();
				bais.close();
				recordEnum.destroy();
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
				loadDefaultLoadingImage();
				// The literal text "null" is stored here, not a null reference, because writeUTF
				// cannot write null.
				chatbox.imageUpdateTime = "null";
				chatbox.tickerText = "Chatbox, Chatting Sepuasnya Di Mana Aja";
				chatbox.tickerUpdateTime = "null";
				saveAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the four ad fields in the order loadAd reads them and replaces the first record or
	 * adds one. No flush is needed before toByteArray, because DataOutputStream has no buffer of
	 * its own and writes straight through to the ByteArrayOutputStream.
	 */
	private void saveAd() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		//to save state in this step
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] data;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.ad", true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeUTF(chatbox.imageUpdateTime);
			// loadingImageData must not be null here, since writeUTF of null throws and the outer catch
			// skips the whole save. writeUTF also rejects strings above 65535 encoded bytes.
			// Base64 grows data by 4/3, so the loading image is limited to roughly 49 KB.
			dos.writeUTF(loadingImageData);
			dos.writeUTF(chatbox.tickerUpdateTime);
			dos.writeUTF(chatbox.tickerText);
			data = baos.toByteArray();

			if (recordStore.getNumRecords() > 0) {
				recordEnum = recordStore.enumerateRecords(null, null, false);
				recordEnum.reset();
				recordId = recordEnum.nextRecordId();
				try {
					recordStore.setRecord(recordId, data, 0, data.length);
				} catch (Exception ignored) {
				}
				recordEnum.destroy();
			} else {
				try {
					recordStore.addRecord(data, 0, data.length);
				} catch (Exception ignored) {
				}
			}

			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// A write that throws, such as a loading image too long for writeUTF, skips the close above.
			try {
				// recordStore is still null if openRecordStore itself failed; the resulting
				// NullPointerException falls into the empty handler.
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Reads the bundled PNG resource in full, keeps its encoded form in loadingImageData and
	 * builds chatbox.loadingImage from the raw bytes.
	 */
	private void loadDefaultLoadingImage() {
		InputStream is;
		ByteArrayOutputStream bos;
		byte[] readData = new byte[100];
		byte[] ad = null;
		int act = -1;
		// A missing resource leaves loadingImageData and the loading image unchanged.
		if ((is = getClass().getResourceAsStream("/graphics/defaultLoading.png")) != null) {
			bos = new ByteArrayOutputStream();
			boolean keepReading = true;
			do {
				try {
					// read returns -1 at end of stream, which ends the loop: a 250-byte resource
					// is read as 100, 100 and 50 bytes, then -1. An IOException sets act to 0,
					// which also ends the loop and keeps the bytes read so far.
					if ((act = is.read(readData)) > 0) {
						bos.write(readData, 0, act);
					}
				} catch (IOException ex) {
					act = 0;
				}
				keepReading = act > 0;
			} while (keepReading);
			try {
				is.close();
			} catch (IOException ex) {
			}
			ad = bos.toByteArray();
			loadingImageData = Base64Codec.encode(ad);
			// If the bytes read are not a valid image, createImage throws to the caller after
			// loadingImageData has already been replaced.
			chatbox.loadingImage = Image.createImage(ad, 0, ad.length);
		}
	}

	/**
	 * Replaces the ticker text and its update time, then rewrites the whole ad record using the
	 * current loadingImageData. loadAd or setLoadingImage must have set that field first.
	 */
	public final void setLastMessage(String text, String updateTime) {
		chatbox.tickerText = text;
		chatbox.tickerUpdateTime = updateTime;
		saveAd();
	}

	/**
	 * A null array throws at data.length and is ignored like any other failure, so the current
	 * image and record stay as they were.
	 */
	public final void setLoadingImage(byte[] data, String updateTime) {
		try {
			// The image is decoded first, so bad data throws before imageUpdateTime, loadingImageData or
			// the stored record are touched.
			chatbox.loadingImage = Image.createImage(data, 0, data.length);
			chatbox.imageUpdateTime = updateTime;
			loadingImageData = Base64Codec.encode(data);
			saveAd();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Drops the whole cache store, so ids returned earlier by addCacheEntry no longer name those
	 * entries. Errors, such as a missing store or one that is still open, are ignored.
	 */
	public static void deleteCache() {
		try {
			RecordStore.deleteRecordStore("chatbox.cache");
		} catch (Exception e) {
		}
	}

	//get the added record id
	public static int addCacheEntry(String text) {
		// Stays -1 when opening the store, encoding the text or adding the record fails; a null
		// text makes writeUTF throw and also gives -1.
		int crId = -1;
		RecordStore recordStore = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] data;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.cache", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(text);
			data = baos.toByteArray();
			try {
				crId = recordStore.addRecord(data, 0, data.length);
			} catch (Exception ignored) {
			}
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return crId;
	}

	//read a cache entry based on recordStore id
	public static String readCacheEntry(int crId) {
		// Stays null when the store is empty, the id is unknown or the record cannot be read.
		// Because the store is opened with create set to true, even a read creates it when it is
		// missing.
		String text = null;
		RecordStore recordStore = null;
		byte[] raw;
		ByteArrayInputStream bais;
		DataInputStream dis;

		try {
			recordStore = RecordStore.openRecordStore("chatbox.cache", true);
			//to load
			if (recordStore.getNumRecords() > 0) {
				raw = new byte[recordStore.getRecordSize(crId) + 4];
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				recordStore.getRecord(crId, raw, 0);
				text = dis.readUTF();
				dis.close();
				bais.close();
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
			}
		} catch (Exception ignored) {
			// A missing id throws before the close above.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return text;
	}

	/**
	 * Removes one cached text by id; an unknown id or any store error is ignored, so repeating the
	 * call has no further effect.
	 */
	public static void deleteCacheEntry(int crId) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.cache", true);
			try {
				recordStore.deleteRecord(crId);
			} catch (Exception ex) {
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	//delete one conversation history
	public final void deleteHistoryEntry(final String date, final String name) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		try {
			recordStore = RecordStore.openRecordStore("chatbox.conv.history", true);
			RecordFilter filter = new RecordFilter() {
				private String matchDate = "";
				private String matchName = "";

				{
					matchDate = date;
					matchName = name;
				}

				public final boolean matches(byte[] candidate) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
					String cDate = "";
					String cName = "";
					try {
						// The int type and the address are read only to skip past them. A record
						// too short to parse keeps cName and cDate empty, so it still matches when
						// both arguments are empty strings.
						dis.readInt();
						cName = dis.readUTF();
						dis.readUTF();
						cDate = dis.readUTF();
					} catch (Exception ignored) {
					}
					// A record matches when its first string after the type equals name and its
					// third equals date.
					if (cDate.equals(matchDate) && cName.equals(matchName)) {
						return true;
					}
					return false;
				}
			};
			recordEnum = recordStore.enumerateRecords(filter, null, false);
			if (recordEnum.hasNextElement()) {
				recordId = recordEnum.nextRecordId();
				// to delete
				try {
					recordStore.deleteRecord(recordId);
				} catch (Exception ignored) {
				}
			}
			recordEnum.destroy();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
	//read history from conv.history

	private static Vector readHistory(RecordFilter filter, RecordComparator compare) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum;
		int recordId;
		Vector histories = new Vector();
		byte[] raw;
		ByteArrayInputStream bais;
		DataInputStream dis;
		Conversation conv = null;

		try {
			recordStore = RecordStore.openRecordStore("chatbox.conv.history", true);
			recordEnum = recordStore.enumerateRecords(filter, compare, false);
			recordEnum.reset();
			while (recordEnum.hasNextElement()) {
				recordId = recordEnum.nextRecordId();
				raw = new byte[recordStore.getRecordSize(recordId) + 4];
				bais = new ByteArrayInputStream(raw);
				dis = new DataInputStream(bais);
				recordStore.getRecord(recordId, raw, 0);
				try {
					int conversationType = dis.readInt();
					String remoteName = dis.readUTF();
					String remoteAddress = dis.readUTF();
					String date = dis.readUTF();
					int n = dis.readInt();

					conv = new Conversation(conversationType, remoteName, remoteAddress, date);
					for (int i = 0; i < n; i++) {
						boolean remote = dis.readBoolean();
						// Types 0, 1 and 2 store a flag and a text per entry: a false flag becomes
						// entry type 2, and a true flag becomes type 1 in a type 2 conversation
						// and type 0 otherwise. For example, a true flag in a type 0 conversation
						// gives ChatEntry(0, text). Any other conversation type reads a second
						// string per entry and uses the two-string constructor.
						if ((conversationType == 2) || (conversationType == 0) || (conversationType == 1)) {
							String text = dis.readUTF();
							int type;
							if (remote) {
								type = conversationType == 2 ? 1 : 0;
							} else {
								type = 2;
							}
							conv.addPart(new ChatEntry(type, text));
						} else {
							String text = dis.readUTF();
							String remoteName2 = dis.readUTF();
							conv.addPart(new ChatEntry(text, remoteName2));
						}
					}
					// Added only after all n entries were read, so a record cut short adds
					// nothing.
					histories.addElement(conv);
					dis.reset();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			recordEnum.destroy();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return histories;
	}

	//query
	public final Vector queryHistory(int sort, String date, final String name) {
		RecordFilter filter = new RecordFilter() {
			private String matchDate = "";
			private String matchName = "";

			{
				matchDate = date;
				matchName = name;
			}

			public final boolean matches(byte[] candidate) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
				String cDate = "";
				String cName = "";
				try {
					dis.readInt();
					cName = dis.readUTF();
					dis.readUTF();
					cDate = dis.readUTF();
				} catch (Exception ignored) {
				}
				if (cDate.equals(matchDate) && cName.equals(matchName)) {
					return true;
				}
				return false;
			}
		};

		RecordComparator compare = null;
		// A header that fails to parse leaves the compared strings empty, so such records sort
		// first in ascending orders and last in the newest-first order.
		if (sort == 0) {
			compare = null;
		} else if (sort == 2) {
			compare = new RecordComparator() {
				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String address1 = "";
					String address2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						address1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						address2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					// String.compareTo compares UTF-16 code units, so the order is case-sensitive
					// and every upper-case ASCII letter sorts before every lower-case one.
					int ret = address1.compareTo(address2);
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else if (sort == 1) {
			compare = new RecordComparator() {
				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String name1 = "";
					String name2 = "";
					try {
						dis1.readInt();
						name1 = dis1.readUTF();
						dis2.readInt();
						name2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = name1.compareTo(name2);
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else if (sort == 3) {
			compare = new RecordComparator() {
				private String order = "desc";

				{
					order = "desc";
				}

				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String date1 = "";
					String date2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						dis1.readUTF();
						date1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						dis2.readUTF();
						date2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = 0;
					// Comparing date2 with date1 turns a later timestamp on rec1 into a negative
					// result and PRECEDES, so newer conversations come first. Because month, day
					// and time are zero-padded to a fixed width, string order matches time order
					// whenever the years have the same length.
					if (order.equals("desc")) {//desc
						ret = date2.compareTo(date1);
					} else {//asc
						ret = date1.compareTo(date2);
					}
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else {
			// Any sort value outside 0 to 3 gets the same newest-first date order as 3.
			compare = new RecordComparator() {
				private String order = "desc";

				{
					order = "desc";
				}

				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String date1 = "";
					String date2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						dis1.readUTF();
						date1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						dis2.readUTF();
						date2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = 0;
					if (order.equals("desc")) {//desc
						ret = date2.compareTo(date1);
					} else {//asc
						ret = date1.compareTo(date2);
					}
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		}
		return readHistory(filter, compare);
	}

	//query
	public final Vector queryHistory(int addressFilter, int sort, final String address, final String name) {
		RecordFilter filter = null;
		RecordComparator compare = null;
		if (addressFilter == 0) {
			filter = null;
		} else if (addressFilter == 1) {
			// Compares the record's first string with address; type 2 records must also have a
			// second string equal to matchName.
			filter = new RecordFilter() {
				private String matchAddress = "";
				private String matchName = "";

				{
					matchAddress = address;
				}

				public final boolean matches(byte[] candidate) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
					// type starts at 1, so a record whose header cannot be read is treated as a
					// non-type-2 record and judged only by its name, which then stays empty.
					int type = 1;
					String cAddress = "";
					String cName = "";
					try {
						type = dis.readInt();
						cName = dis.readUTF();
						cAddress = dis.readUTF();
					} catch (Exception ignored) {
					}
					if (type == 2) {
						if (cName.equals(matchAddress) && cAddress.equals(matchName)) {
							return true;
						} else {
							return false;
						}
					} else {
						return cName.equals(matchAddress);
					}
				}
			};
		} else if (addressFilter == 2) {
			// Matches records whose stored address equals address exactly, whatever their type.
			filter = new RecordFilter() {
				private String matchAddress = "";

				{
					matchAddress = address;
				}

				public final boolean matches(byte[] candidate) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
					String cAddress = "";
					try {
						dis.readInt();
						dis.readUTF();
						cAddress = dis.readUTF();
					} catch (Exception ignored) {
					}
					return cAddress.equals(matchAddress);
				}
			};
		} else if (addressFilter == 3) {
			// Matches on the stored timestamp, which is compared with the address argument; the
			// field called name holds that argument, not the name parameter.
			filter = new RecordFilter() {
				private String name = "";

				{
					name = address;
				}

				public final boolean matches(byte[] candidate) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
					String cDate = "";
					try {
						dis.readInt();
						dis.readUTF();
						dis.readUTF();
						cDate = dis.readUTF();
					} catch (Exception ignored) {
					}
					return cDate.equals(name);
				}
			};
		} else if (addressFilter == 5) {
			// Same test as case 1, with matchName taken from the name argument.
			filter = new RecordFilter() {
				private String matchAddress = "";
				private String matchName = "";

				{
					matchAddress = address;
					matchName = name;
				}

				public final boolean matches(byte[] candidate) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
					int type = 1;
					String cAddress = "";
					String cName = "";
					try {
						type = dis.readInt();
						cName = dis.readUTF();
						cAddress = dis.readUTF();
					} catch (Exception ignored) {
					}
					if (type == 2) {
						if (cName.equals(matchAddress) && cAddress.equals(matchName)) {
							return true;
						} else {
							return false;
						}
					} else {
						return cName.equals(matchAddress);
					}
				}
			};
		}

		if (sort == 0) {
			compare = null;
		} else if (sort == 2) {
			compare = new RecordComparator() {
				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String address1 = "";
					String address2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						address1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						address2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = address1.compareTo(address2);
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else if (sort == 1) {
			compare = new RecordComparator() {
				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String name1 = "";
					String name2 = "";
					try {
						dis1.readInt();
						name1 = dis1.readUTF();
						dis2.readInt();
						name2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = name1.compareTo(name2);
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else if (sort == 3) {
			compare = new RecordComparator() {
				private String order = "desc";

				{
					order = "desc";
				}

				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String date1 = "";
					String date2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						dis1.readUTF();
						date1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						dis2.readUTF();
						date2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = 0;
					if (order.equals("desc")) {//desc
						ret = date2.compareTo(date1);
					} else {//asc
						ret = date1.compareTo(date2);
					}
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		} else {
			compare = new RecordComparator() {
				private String order = "desc";

				{
					order = "desc";
				}

				public final int compare(byte[] rec1, byte[] rec2) {
					DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
					DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
					String date1 = "";
					String date2 = "";
					try {
						dis1.readInt();
						dis1.readUTF();
						dis1.readUTF();
						date1 = dis1.readUTF();
						dis2.readInt();
						dis2.readUTF();
						dis2.readUTF();
						date2 = dis2.readUTF();
					} catch (Exception ignored) {
					}
					int ret = 0;
					if (order.equals("desc")) {//desc
						ret = date2.compareTo(date1);
					} else {//asc
						ret = date1.compareTo(date2);
					}
					if (ret == 0) {
						return 0;
					} else if (ret < 0) {
						return RecordComparator.PRECEDES;
					} else {
						return RecordComparator.FOLLOWS;
					}
				}
			};
		}
		return readHistory(filter, compare);
	}

	//save conversation
	public final void saveConversation(Conversation conv) throws IOException, RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		RecordStore recordStore;
		//to save state in this step
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] data;

		recordStore = RecordStore.openRecordStore("chatbox.conv.history", true);

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		ChatEntry ce;
		// readHistory reads exactly this many entries, so getVisibleCount must equal the number of
		// parts written below, that is, those not of type 3 or 4.
		int size = conv.getVisibleCount();
		dos.writeInt(conv.type);
		dos.writeUTF(conv.name);
		dos.writeUTF(conv.address);
		// The stored date is the save time, not a value held by conv; deleteHistoryEntry and the
		// date filters must be given this exact string.
		dos.writeUTF(timestamp());
		dos.writeInt(size);
		if (size > 0) {
			Enumeration e = conv.parts.elements();
			while (e.hasMoreElements()) {
				ce = (ChatEntry) e.nextElement();
				// entries of type 3 and 4 are not stored
				if (ce.type == 3 || ce.type == 4) {
					continue;
				}
				// The flag is false only for type 2 entries, which readHistory restores as type 2.
				// Types 0 and 1 are both written as true and come back as 1 or 0 depending on the
				// conversation type.
				dos.writeBoolean(ce.type == 2 ? false : true);
				dos.writeUTF(ce.text);
			}
		}
		dos.flush();
		data = baos.toByteArray();

		// Unlike the other save methods, failures here propagate to the caller instead of being
		// printed, once the store is closed.
		try {
			recordStore.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			recordStore.closeRecordStore();
			throw e;
		}

		dos.close();
		baos.close();
		recordStore.closeRecordStore();
	}

	/**
	 * Formats local time as the unpadded year, two-digit month and day, a space, then two-digit
	 * hour, minute and second; for example, month 3, day 7 at 9:05:03 gives the year followed by
	 * "0307 090503".
	 */
	private static String timestamp() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to give 1 to 12.
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		String dateTime = Integer.toString(year);
		if (month < 10) {
			dateTime += "0" + month;
		} else {
			dateTime += month;
		}
		if (day < 10) {
			dateTime += "0" + day;
		} else {
			dateTime += day;
		}
		dateTime += " ";
		if (hour < 10) {
			dateTime += "0" + hour;
		} else {
			dateTime += hour;
		}
		if (minute < 10) {
			dateTime += "0" + minute;
		} else {
			dateTime += minute;
		}
		if (second < 10) {
			dateTime += "0" + second;
		} else {
			dateTime += second;
		}
		return dateTime;
	}
}
