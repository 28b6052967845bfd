import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The more-games carousel. Its items, their button URLs and the mode come from the JAD:
 * MoreGames-Mode, MoreGames-Items (item ids, comma separated; -1 is the special item) and
 * MoreGames-Left-n, MoreGames-Right-n (URLs of the item at index n). Texts: 600 + i fill texts[i];
 * item n's description, right-button label and title are 620 + 3n, 621 + 3n and 622 + 3n.
 */
public final class MoreGamesScreen extends CardScreen
{
    public MoreGamesScreen(MIDlet midlet)
    {
        super(240, 320);
        this.midlet = midlet;
        mode = Integer.parseInt(getProperty("MoreGames-Mode").trim());
        String items = getProperty("MoreGames-Items") + ",";
        int count = 0;
        for(int i = 0; i < items.length(); i++)
            if(items.charAt(i) == ',')
                count++;
        itemIds = new int[count];
        leftUrls = new String[count];
        rightUrls = new String[count];
        int maxId = 0;
        for(int i = 0, pos = 0; i < count; i++)
        {
            int end = items.indexOf(',', pos);
            itemIds[i] = Integer.parseInt(items.substring(pos, end).trim());
            maxId = Math.max(maxId, itemIds[i]);
            pos = end + 1;
            leftUrls[i] = getProperty("MoreGames-Left-" + i);
            rightUrls[i] = getProperty("MoreGames-Right-" + i);
        }
        itemTextIds = new short[maxId + 1];
        itemButtonIds = new short[maxId + 1];
        itemTitleIds = new short[maxId + 1];
        for(int id = 0; id <= maxId; id++)
        {
            itemTextIds[id] = (short)(620 + id * 3);
            itemButtonIds[id] = (short)(621 + id * 3);
            itemTitleIds[id] = (short)(622 + id * 3);
        }
        for(int i = 0; i < textIds.length; i++)
        {
            textIds[i] = (short)(600 + i);
            texts[i] = FontRenderer.loadText(textIds[i], null);
        }
        mainLines = FontRenderer.wrapText(texts[0], screenWidth - 2);
        altLines = FontRenderer.wrapText(texts[4], screenWidth - 2);
        layoutItem(0);
    }

    /**
     * The icon of an item id, or "LOG" for the special item.
     */
    public Image loadImage(String name)
    {
        return ResourceStore.loadImage("/icon_" + name + ".png");
    }
}
