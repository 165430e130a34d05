// Tema warna: nama tema dan delapan warna, masing-masing dibaca layar dengan beberapa nama
public final class Theme {
	public final String name;

	// warna 1: latar belakang
	public final int backgroundColor, baseColor, inactiveBackColor, background;
	// warna 2: warna tema (header, command bar, baris terpilih)
	public final int primaryColor, backColor, highlightColor, accentColor, selectedBackground;
	// warna 3: abu-abu (teks tidak aktif, scrollbar, sorotan menu)
	public final int secondaryColor, inactiveTextColor, sliderColor;
	// warna 4: teks biasa
	public final int textColor, foreground;
	// warna 5: teks di atas warna tema
	public final int highlightTextColor, accentTextColor, selectedForeground;
	// warna 6: pesan masuk dan link
	public final int incomingColor, incomingTextColor;
	// warna 7: pesan keluar
	public final int outgoingColor, outgoingTextColor;
	// warna 8: latar pesan terpilih
	public final int selectionColor;

	public Theme(String name, int background, int primary, int secondary, int text,
			int highlightText, int incoming, int outgoing, int selection) {
		this.name = name;
		this.backgroundColor = this.baseColor = this.inactiveBackColor = this.background = background;
		this.primaryColor = this.backColor = this.highlightColor = this.accentColor = this.selectedBackground = primary;
		this.secondaryColor = this.inactiveTextColor = this.sliderColor = secondary;
		this.textColor = this.foreground = text;
		this.highlightTextColor = this.accentTextColor = this.selectedForeground = highlightText;
		this.incomingColor = this.incomingTextColor = incoming;
		this.outgoingColor = this.outgoingTextColor = outgoing;
		this.selectionColor = selection;
	}

	// Layar menyimpan tema yang dipakai dan membandingkannya dengan tema sesi tiap kali paint
	public final boolean isCurrentTheme(Theme other) {
		return this == other;
	}
}
