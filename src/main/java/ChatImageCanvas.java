import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// Layar view gambar yang di-download. Menyediakan view dengan scrollbar dan fitur simpan gambar ke file. (Lihat class FileBrowser untuk detil simpan file.)
public final class ChatImageCanvas extends Canvas implements EventListener, CommandListener, Runnable {

	private Chatbox chatbox;	// Referensi MIDlet utama Chatbox
	private ChatCanvas previousScreen;
	private FileBrowser fileSaver;	// Layar file browser

        private AlertDialog alert;
	private String defaultName;		// Nama default untuk file yang akan disimpan
	private byte[] imageData;		// byte-array untuk menyimpan data gambar
	private Image image;			// Objek gambar yang akan disimpan

	private int imageX, imageY;		// Posisi koordinat referensi gambar untuk digambarkan
	private int imageWidth, imageHeight;	// ukuran gambar

	private Theme theme;		// tema warna yang akan digunakan
	private int canvasWidth, canvasHeight;	// ukuran layar view gambar
	private CommandBar softKeys;	// Soft-key di bagian bawah layar

	private int mode;			// Mode Aktif layar [ 0: view] [ 1: simpan ] [ 2: dialog alert]
	private int previousMode;		// mode sebelumnya
	private ThemePainter drawer;	// Objek ThemePainter untuk menggambar
	private TextBox nameBox;		// Objek textfield untuk input filename
        private Command[] commands;
	private String fileName;		// Nama file gambar yang akan disimpan
	private Region viewport;		// Batas daerah untuk area menu & scroll pad

	public boolean hasVerticalScroll = false;	// Apakah butuh scroll vertikal ?
	public int vThumbOffset = 0;				// posisi y thumb scrollbar vertikal relatif terhadap viewport
	public int vThumbLength = 0;				// panjang thumb scrollbar vertikal

	public int hThumbLength = 0;				// panjang thumb scrollbar horisontal
	public int hThumbOffset = 0;				// posisi x thumb scrollbar horisontal relatif terhadap viewport
	public boolean hasHorizontalScroll = false;	// Apakah butuh scroll horisontal ?
	private int scrollStep = 30;			// skrip jumlah step scrolling

        private MultiTapTextField editor;
        private boolean editing;

	/**
	 * Buat layar view gambar dengan fitur scroll.
	 * Saat dibuat, sistem usahakan decode gambar. Jika gagal, sistem akan tampilkan dialog error.
	 * Jika sukses, buat scrollbar sesuai kebutuhan
	 */
	public ChatImageCanvas(Chatbox chatbox, ChatCanvas prev, String name, byte[] data) {
		// Set full screen mode.
		this.setFullScreenMode( true );
		
		this.chatbox = chatbox;					// Referensi MIDlet utama Chatbox
		this.previousScreen = prev;
		this.defaultName = name;						// Nama default untuk file yang akan disimpan
		this.imageData = data;					// byte-array untuk menyimpan data gambar

		this.canvasWidth = chatbox.screenWidth;
		this.canvasHeight = chatbox.screenHeight;		// ukuran layar view gambar
		this.theme = chatbox.theme;			// tema warna yang akan digunakan
		this.mode = 0;						// Mode Aktif layar [ 0: view] [ 1: simpan ] [ 2: dialog alert]
		this.drawer = ThemePainter.getInstance();			// Objek ThemePainter untuk menggambar

                softKeys = new CommandBar(canvasWidth, canvasHeight, theme.primaryColor, theme.secondaryColor, theme.textColor);
		this.softKeys.listener = this;				// Listener dari item dalam softkeys adalah view gambar ini
                updateSoftKeys();
		// The viewport sits between the header (lineHeight + 6) and the soft-key bar, so softKeys
		// must exist before this line.
		this.viewport = new Region(0, drawer.lineHeight + 6, canvasWidth, 0, canvasHeight - drawer.lineHeight - 6 - softKeys.getBarHeight() );

                editing = false;
                commands = new Command[2];
                commands[0] = new Command("OK", Command.OK, 0);
                commands[1] = new Command("Cancel", Command.BACK, 0);

		// Jika proses konstruksi gagal
		try {
			// decode gambar dari byte-array
            image = Image.createImage(imageData, 0, imageData.length);
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();

			// Puts a 5 px margin between the image and the top-left of the viewport. The scroll
			// clamps in keyPressed keep the image inside the range this margin and its twin on the
			// far side allow.
			this.imageX = 5;		// x offset referensi gambar digeser
			this.imageY = viewport.y+5;		// y offset referensi gambar digeser

			// Jika lebar gambar lebih besar dari lebar layar view
			if (imageWidth > (canvasWidth-10) ) {
				this.hasHorizontalScroll = true;							// Ada kebutuhan scroll horisontal
				this.hThumbOffset = 0;										// set posisi x scrollbar awal
                                // Thumb length is the track length squared divided by the padded
                                // image size. For example, canvasWidth 240 and imageWidth 470 give
                                // 235*235/480 = 115. Integer division truncates.
                                hThumbLength = (canvasWidth-5)*(canvasWidth-5)/(imageWidth+10);
                                        // panjang thumb = lebar layar / lebar gambar * lebar layar
			}

			// Jika tinggi gambar lebih besar dari tinggi layar view
			if (imageHeight > (viewport.height-10)) {
				this.hasVerticalScroll = true;								// Ada kebutuhan scroll vertikal
                                vThumbOffset = viewport.y;
				// For example, viewport.height 200 and imageHeight 390 give 195*195/400 = 95.
				this.vThumbLength = (viewport.height-5)*(viewport.height-5)/(imageHeight+10);
                                        // panjang thumb = tinggi layar / tinggi gambar * tinggi layar
			}
		} catch (Exception e) {
			// Tampilkan dialog bahwa gambar tidak bisa ditampilkan
			showMessage(1, "Gambar tidak bisa dibaca", 1);
		}
	}

        /**
         * The command ids set here are the cases in handle(). Mode 2 changes nothing, because the
         * dialog is handed softKeys in showMessage.
         */
        private void updateSoftKeys() {
            if (mode == 0) {
                this.softKeys.setSingleItem(new Command2(0, "Save"));
                this.softKeys.leftCommand = null;
                this.softKeys.rightCommand = new Command2(1, "Back");
            } else if (mode == 1) {
                if (editing) {
                    this.softKeys.setSingleItem((Command2)null);
                    this.softKeys.leftCommand = new Command2(6, "Done");
                    this.softKeys.rightCommand = new Command2(7, "Erase");
                } else {
                    this.softKeys.setSingleItem(new Command2(2, "Save"));
                    this.softKeys.leftCommand = new Command2(3, "Edit");
                    this.softKeys.rightCommand = new Command2(4, "Cancel");
                }
            }
        }

	/**
	 * Buat dan tampilkan dialog.
	 * @param type : tipe dialog
	 * @param message : pesan yang akan ditampilkan
	 * @param confirmCommandId : id perintah saat dialog ditutup
	 */
	private void showMessage(int type, String message, int confirmCommandId) {
		// Bikin objek dialog
		this.alert = AlertDialog.obtain(type, "Chatbox", message, this.softKeys, confirmCommandId, -1);

		// Set info mode, agar jika dialog di-dismiss, layar kembali ke mode sebelumnya
		if (this.mode != 2) {
			this.previousMode = this.mode;		// simpan mode sebelumnya
		}

		this.mode = 2;		// Ubah mode menjadi dialog
		repaint();		// Gambarkan ulang layar
	}

	// gambar ulang layar
	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		// Only the viewport is cleared. The header and soft keys are drawn over it on every paint.
		g.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);

		// Jika sedang dalam mode view
		if (mode == 0) {
			// Jika data gambar ada
			if (image != null) {
				// Gambarkan gambar pada koordinat referensi yang telah didefinisikan
                            g.drawImage(image, imageX, imageY, Graphics.TOP|Graphics.LEFT);
			}

			// Gambarkan scrollbar horisontal jika dibutuhkan
			if (hasHorizontalScroll) {
				// hitung posisi y scroll bar relatif terhadap viewport
				int scrollY = viewport.y + viewport.height - 5;

				// Step 1: gambar background scrollbar
					g.setColor( theme.secondaryColor );
					g.fillRect(0, scrollY, canvasWidth-5, 5);			// lebar - 5 karena space untuk scrollbar vertical
					drawer.drawGradient(g, 0x444444, 0xffffff, 0, scrollY, viewport.width-5, 4, 1);

				// Step 2: gambar thumb (border)
					g.setColor(0xffffff);
					g.fillRect(hThumbOffset, scrollY, hThumbLength, 5);

				// Step 3: gambar dalam thumb
					g.setColor( theme.primaryColor );
					g.fillRect(hThumbOffset+2, scrollY+2, hThumbLength-2, 3);

				// Step 4: gambar outline
					g.setColor(0x444444);
					g.drawRect(hThumbOffset, scrollY, hThumbLength, 5);
			}

			if (hasVerticalScroll) {
				int scrollX = canvasWidth - 5;

				// Gambar background scrollbar
				g.setColor( theme.secondaryColor );
				g.fillRect(scrollX, viewport.y, 5, viewport.height-5);
				drawer.drawGradient(g, 0x444444, 0xffffff, scrollX, viewport.y, 4, viewport.height-5, 0);

				// Gambar thumb (border)
				g.setColor(0xffffff);
				g.fillRect(scrollX, vThumbOffset, 5, vThumbLength);

				// Gambar dalam thumb
				g.setColor( theme.primaryColor );
				g.fillRect(scrollX+2, vThumbOffset+2, 3, vThumbLength-2);

				// Gambar outline
				g.setColor(0x444444);
				g.drawRect(scrollX, vThumbOffset, 5, vThumbLength);
			}

			drawer.drawHeaderBar(g, null, "Image Viewer", theme.textColor, theme.primaryColor, canvasWidth);
		}

		// Jika dalam mode menyimpan
		else if (mode == 1) {
                    drawer.drawInfoCard(g, new Region(viewport.x+5, viewport.y,
                                viewport.width-15, 0, 4), "Filename", fileName, theme.textColor, theme.primaryColor);
                    // Gambarkan judul dan garis batas di bawahnya
                    drawer.drawHeaderBar(g, null, "Save File", theme.textColor, theme.primaryColor, canvasWidth);
                    // When the editor reports it needs another frame, run() is queued to repaint.
                    // This keeps animating only while editing.
                    if (editing && editor.paint(g))
                        chatbox.display.callSerially(this);
		}
		else if (mode == 2) {
			// Gambarkan dialog
			alert.paint(g);
		}

		if (softKeys != null) {
			softKeys.paint(g);
		}
	}

	public final void keyPressed(int key) {
          // The inline editor sees the key first. Only keys it does not consume reach the soft
          // keys and the scroll switch.
          if (!editing
              || !editor.handleKey(key)) 
          {
            int gameActionKey = KeyMapper.mapKeyCode(key, this);

            // Biarkan softkeys mengecek event itu
            if (softKeys == null || !softKeys.handleKey(gameActionKey)) {
              // Any key that neither the editor nor the soft keys take ends editing.
              if (editing) {
                editing = false;
                updateSoftKeys();
                repaint();
              }

              // Kode arah dari KeyMapper: 3 kiri, 4 kanan, 5 atas, 6 bawah
              switch (gameActionKey) {
                // Jika kiri
                case 3:
                  // Jika imageX < viewport.x + 5, geser posisi x image dengan menambah scrollStep
                  if (imageX < viewport.x+5) {
                          // Scrolling left is clamped so imageX never passes viewport.x + 5.
                          imageX += scrollStep;

                          // Jika imageX > viewport.x + 5, batasi nilai imageX == viewport.x + 5
                          if( imageX > viewport.x+5 )
                                  imageX = viewport.x+5;

                          // Atur posisi thumb scrollbar horisontal
                          if( imageX < viewport.x+5 ) {
                            // The thumb moves in proportion to the distance scrolled. For example,
                            // 60 px scrolled with track 235 and imageWidth 470 gives 60*235/480 =
                            // 29.
                            hThumbOffset = viewport.x + (viewport.x+5-imageX)*(viewport.width-5)/(imageWidth+10);
                          }
                          else
                            hThumbOffset = viewport.x;
                          this.repaint();
                  }
                  return;

                // Jika kanan
                case 4:
                  // Jika right edge-position gambar lebih besar dari 5px dari right edge-position viewport
                  if( ( imageX + imageWidth ) > viewport.x + viewport.width - 10 ) {
                          // Geser posisi x image dengan mengurangi scrollStep
                          imageX -= scrollStep;

                          // Jika right edge-position gambar < 5px dari right edge-position viewport
                          if ((imageX+imageWidth+5) < (viewport.x+viewport.width-5) ) {
                            // Batasi nilai imageX
                            imageX = viewport.x+viewport.width-10 - imageWidth;
                          }
                          
                          if (imageX < viewport.x+5) {
                            hThumbOffset = viewport.x + (viewport.x+5-imageX)*(viewport.width-5)/(imageWidth+10);
                          }
                          else
                            hThumbOffset = viewport.x;
                          // Leaves the switch, so the repaint below the switch runs. The other
                          // direction cases repaint themselves and return.
                          break;
                  }
                  return;

                // Jika atas
                case 5:
                  // Jika imageY < viewport.y + 5, geser posisi y image dengan menambah scrollStep
                  if ( imageY <  viewport.y + 5) {
                          imageY += scrollStep;

                          // Jika imageY > viewport.y + 5, batasi nilai imageY == viewport.y + 5
                          if( imageY >  viewport.y + 5 )
                                  imageY =  viewport.y + 5;

                          // Atur posisi thumb scrollbar vertikal
                          if( imageY <  viewport.y + 5 )
                                  vThumbOffset =  viewport.y + ( viewport.y + 5-imageY)*( viewport.height - 5)/(imageHeight+10);
                          else
                                  vThumbOffset =  viewport.y;
                          this.repaint();
                  }
                  return;

                // Jika bawah
                case 6:
                  // Jika bottom edge-position gambar melewati bottom edge-position viewport
                  if(( imageY + imageHeight +10) > viewport.y + viewport.height ) {
                          // Geser posisi y image dengan mengurangi scrollStep
                          imageY -= scrollStep;

                          // Jika bottom edge-position gambar < 5px dari bottom edge-position viewport
                          if ( (imageY + imageHeight +5)<(viewport.y+viewport.height-5) ) {
                            // Batasi nilai imageY
                            imageY =  viewport.y+viewport.height - imageHeight -10;
                          }
                          
                          if (imageY <  viewport.y + 5)
                            vThumbOffset =  viewport.y + ( viewport.y + 5-imageY)*( viewport.height - 5)/(imageHeight+10);
                          else
                            vThumbOffset =  viewport.y;
                          this.repaint();
                  }
                  return;

                default:
                  // Keys that nothing handles return without a repaint.
                  return;
              }
            }
          }
          repaint();
	}
	
	// Untuk keyRepeat tombol arah, cukup panggil keyPressed
	public final void keyRepeated(int key) {
            int gameActionKey = KeyMapper.mapKeyCode(key, this);
            // Only the four direction codes repeat. A held soft key does not fire its command
            // again.
            if (gameActionKey == 6 || gameActionKey == 3 ||
                    gameActionKey == 4 || gameActionKey == 5)
            {
		keyPressed(key);
            }
	}

        public final void showSaveDialog() {
          // Each time the save screen opens, the name starts again from defaultName.
          fileName = defaultName;
          mode = 1;
          updateSoftKeys();
          repaint();
        }

        public final void handle(Command2 command) {
            switch (command.id) {
                case 0:
                    fileSaver = new FileBrowser(chatbox, this);
                    chatbox.display.setCurrent(fileSaver);
                    break;
                case 1:
                    // Drops the byte and image references before leaving, so this screen holds no
                    // image memory afterwards.
                    imageData = null;
                    image = null;
                    chatbox.display.setCurrent(previousScreen);
                    break;
                case 2:
                    // Hasil simpan: -1 file sudah ada, 0 gagal, 1 berhasil
                    int res = fileSaver.saveFile(imageData, fileName);
                    if (res == -1) {
                        showMessage(1, "File sudah ada", 5);
                    } else if (res == 0) {
                        showMessage(3, "Gagal menyimpan file", 5);
                    } else if (res == 1) {
                        showMessage(3, "File berhasil disimpan", 1);
                    }
                    break;
                case 3:
                    // This flag picks the inline multi-tap editor; otherwise a native TextBox is
                    // used, and its result comes back through commandAction.
                    if (chatbox.directTextEditing) {
                        editing = true;
                        editor = MultiTapTextField.obtain(fileName, 50, false,
                                new Region(viewport.x+30, viewport.y+drawer.lineHeight+5,
                                viewport.width-45, 0), this, false);
                        updateSoftKeys();
                        repaint();
                    } else nameBox = chatbox.createTextBox("Filename", fileName, 50,
                            1, commands, this);
                    break;
                case 4:
                    mode = 0;
                    updateSoftKeys();
                    repaint();
                    break;
                case 5:
                    // Restores the mode saved by showMessage.
                    mode = previousMode;
                    updateSoftKeys();
                    repaint();
                    break;
                case 6:
                    editing = false;
                    updateSoftKeys();
                    // The edited text becomes the file name only on Done.
                    fileName = editor.getText();
                    repaint();
                    break;
                case 7:
                    editor.backspace();
                    repaint();
                    break;
            }
        }

        public final void commandAction(Command c, Displayable d) {
            // Only OK copies the text. Cancel keeps the current fileName, and both return to this
            // canvas.
            if (c == commands[0]) fileName = nameBox.getString();
            chatbox.display.setCurrent(this);
        }

        /**
         * Target of callSerially, so the repaint is requested from the event thread.
         */
        public final void run() {
            repaint();
        }

}
