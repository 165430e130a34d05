import java.io.ByteArrayOutputStream;

public final class Utf8Writer {
	// Data
	public ByteArrayOutputStream buffer;	// Buffer tempat menyimpan data yang sudah di write
	/**
	 * Bytes C0 80 are the modified UTF-8 form of U+0000. Standard getBytes("UTF-8") output never
	 * contains C0, so the marker cannot clash with data.
	 */
	private static final int[] terminator = {0xC0,0x80};

	// Buat writer yang siap digunakan
	public Utf8Writer() {
		this.buffer = new ByteArrayOutputStream(1024);
	}

	// Tulis data untuk dikodekan dalam UTF-8
	private void writeString(String data) {
		try {
			// Ambil data binari hasil konversi UTF8 ke dalam buffer
			this.buffer.write(data.getBytes("UTF-8"));
		} catch (Exception e) {
			// If encoding fails, only the terminator is written, so the field reads as empty.
			e.printStackTrace();
		}

		// Tulis terminator urutan data UTF-8
		this.buffer.write(terminator[0]);
		this.buffer.write(terminator[1]);
	}

	// Method khusus untuk menulis data dengan format pair [name; value]
	public final void writePair(String name, String value) {
		// Tulis komponen name & value
		this.writeString( name );
		// The name goes first, then the value, each with its own terminator.
		this.writeString( value );
	}

	// Ambil byte-array yang berisi data hasil proses penulisan
	public final synchronized byte[] toBytes() {
		// Returns a copy. Later writes do not change arrays already returned.
		return this.buffer.toByteArray();
	}
}
