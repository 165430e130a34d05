import java.util.Enumeration;
import java.util.Vector;

// Class yang berisi tema-tema warna yang akan digunakan
public final class ColorThemes {
	/**
	 * The index in this Vector is the theme id used by getTheme and getThemeNames.
	 */
	private Vector themes;	// List dari Tema Warna yang ada

	// Constructor objek penyimpan tema warna. Isi default list dilakukan disini
	public ColorThemes () {
		// Buat objek container untuk tema warna
		this.themes = new Vector();
		// Parameter Theme: nama tema diikuti delapan nilai warna
		this.themes.addElement( new Theme("Red",0xffffff,0xCC0000,0x777777,0x000000,0xffffff,0x0000ff,0x000000,0xffffaa) );
		// The themes differ only in their second colour.
		this.themes.addElement( new Theme("Green",0xffffff,0x00CC00,0x777777,0x000000,0xffffff,0x0000ff,0x000000,0xffffaa) );
		this.themes.addElement( new Theme("Blue",0xffffff,0x0000CC,0x777777,0x000000,0xffffff,0x0000ff,0x000000,0xffffaa) );
	}

	// Ambil tema warna tertentu dari daftar tema warna
	public final Theme getTheme( int id ) {
		// Ids past the end return null instead of throwing.
		if( this.themes == null 
		|| id >= this.themes.size() )
			return null;

		return (Theme) this.themes.elementAt( id );
	}

	// Ambil daftar nama tema
	public final String[] getThemeNames() {
		if( this.themes == null )
			return null;

		Enumeration en = this.themes.elements();
		String[] list = new String[ this.themes.size() ];
		int i = 0;
		while( en.hasMoreElements() ) {
			// The names come out in Vector order, so list[i] names getTheme(i).
			list[ i++ ] = ((Theme) en.nextElement()).name;
		}

		return list;
	}
}
