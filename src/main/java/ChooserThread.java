/*
 * Shows an ItemList as a full-screen implicit List on its own thread and writes the user's pick
 * back into that same ItemList. run fills the list, highlights the stored count, adds OK, Cancel
 * and, for the sound chooser only, Play, then makes the list current. The listener later sets
 * count on OK, plays the highlighted alert on Play, and on OK or Cancel puts the settings canvas
 * back on screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChooserThread extends Thread {
	
	private ItemList chosen;
	public final SettingsCanvas owner;
	private final String title;
	private final ItemList chooser;
	private final SettingsCanvas settings;
	
	public ChooserThread(SettingsCanvas owner, 
			String title, 
			ItemList chooser, 
			SettingsCanvas settings) {
		this.owner = owner;
		this.title = title;
		this.chooser = chooser;
		this.settings = settings;
	}
	
	public final void run() {
		final List list = new List(title, List.IMPLICIT);
		Token[] items;
		// A null items array gives an empty list, and nothing is highlighted below.
		if ((items = chooser.items) != null) {
			for (int i = 0; i < items.length; i++) {
				list.append(items[i].text, null);
			}
		}
		Command command = new Command(
				"OK",
				Command.ITEM,
				1
		);
		if(chooser == SettingsCanvas.getSoundChooser(owner)) {
			list.addCommand(new Command(
					"Play", 
					Command.ITEM, 2
				));
		}
		list.addCommand(command);
		list.addCommand(new Command(
				"Cancel", 
				Command.CANCEL, 1
			));
		// Making OK the select command lets the device's select key act as OK.
		list.setSelectCommand(command);
		chosen = chooser;
		if(list.size() > 0){
			// A stored count outside the list, such as -1 or a value at or past its size, falls
			// back to highlighting the first entry.
			if(chooser.count >= 0
			&& chooser.count < list.size()){
				list.setSelectedIndex(
						chooser.count, true
					);
			} else {
				list.setSelectedIndex(
						0, true
					);
			}
		}
		list.setCommandListener(new CommandListener() {
			public final ChooserThread owner;
			private final List listView;
			private final SettingsCanvas settings;
			private final ItemList chooser;
			
			{
				owner = ChooserThread.this;
				listView = list;
				settings = ChooserThread.this.settings;
				chooser = ChooserThread.this.chooser;
			}
			
			public final void commandAction(
					Command command, 
					Displayable screen) {
				// Commands are told apart by label text, so a label changed on a Command must also
				// be changed here.
				if(	command.getLabel().equals("OK")	) {
					((ChooserThread.getChooser
						(owner))).count = listView.getSelectedIndex();
					SettingsCanvas.getChatbox
						(settings).display.setCurrent(settings);
				} else if(chooser == SettingsCanvas.getSoundChooser
					(ChooserThread.getOwner(owner))
					&& command.getLabel().equals("Play")) {
						SettingsCanvas.getChatbox(settings).playSound(
							listView.getSelectedIndex()
						);
				} else if(command.getLabel().equals("Cancel")) { // Cancel
					SettingsCanvas.getChatbox(settings).display.setCurrent(settings);
				}
			}
		});
		
		SettingsCanvas.getChatbox(settings).display.setCurrent(list);
	}

	public static ItemList getChooser(ChooserThread o) {
		return o.chosen;
	}

	public static SettingsCanvas getOwner(ChooserThread o) {
		return o.owner;
	}
}
