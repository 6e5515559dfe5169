/*
 * Parses and rebuilds the text form of a diary post. The layout is an optional header line, the
 * separator ">>END-HEADERS", floating sticker markup, the separator ">>DOCUMENT", then the body,
 * where inline markup such as "{S:12;34}" splits the text into text and media items. Every
 * constructor runs textAnalysis, which fills the float and inline lists; toString writes the same
 * layout back from those lists. The id is the post date formatted as yyyyMMdd, so it names a day.
 */
package net.syrevia.secretdiarylib.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostBean {

    // Post date format
    public static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * Captures everything after "STICKER:" up to the first closing brace, so a float item value
     * cannot contain a brace.
     */
    private static final String FLOAT_ITEM_PATTERN = "\\{STICKER:([^}]+)\\}";
    /**
     * Type is a single word character, so "{S:12;34}" yields "S" and "12;34", while
     * "{STICKER:...}" never matches because a colon must follow the first letter.
     */
    private static final String POST_ITEM_PATTERN = "\\{(\\w):([^}]+)\\}";
    private static final String DOCUMENT_SEPARATOR = ">>DOCUMENT";
    private static final String END_HEADERS = ">>END-HEADERS";
    private Date date;

    /**
     * Null only before textAnalysis; since every constructor runs it, both lists exist after
     * construction.
     */
    private List<PostBeanItem> items = null;
    private List<FloatPostBeanItem> floatItems = null;

    private String id;

    // Attributes
    private String assistantId;

    // Post with text
    private String text;

    public PostBean(String text) {
        this(new Date(), text);
    }

    public PostBean(Date date) {
        this(date, "");
    }

    public PostBean() {
        this("");
    }

    /**
     * Runs prepareTextToRender, which returns the text unchanged, then textAnalysis, which sets
     * the text field and both item lists.
     */
    public PostBean(Date date, String text) {
        id = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date);
        this.date = date;
        text = prepareTextToRender(text);
        textAnalysis(text);
    }

    /**
     * Throws ParseException when the id does not match the yyyyMMdd format.
     */
    public PostBean(String id, String text) throws ParseException {
        this(new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(id), text);
    }


    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getAssistantId() {
        return assistantId;
    }

    /**
     * Only the inline list is cleared; the float list keeps its entries and textAnalysis appends
     * any float markup found in value.
     */
    public void setEditorText(String value) {

        items.clear();
        textAnalysis(value);

    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public List<PostBeanItem> getItems() {
        return items;
    }

    public List<FloatPostBeanItem> getFloatItems() {
        return floatItems;
    }

    public void addItem(PostBeanItem item) {
        if(items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    /**
     * Position must lie between 0 and the list size, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addItem(PostBeanItem item, int position) {
        if(items == null) {
            items = new ArrayList<>();
        }
        items.add(position, item);
    }

    public void removeItem(PostBeanItem item) {
        if(items != null) {
            items.remove(item);
        }
    }

    public void addFloatingItem(FloatPostBeanItem item) {
        if (floatItems == null) {
            floatItems = new ArrayList<>();
        }
        floatItems.add(item);
    }

    public void removeFloatingItem(FloatPostBeanItem item) {
        if(floatItems != null) {
            floatItems.remove(item);
        }
    }

    /**
     * Example: assistantId "a", one float sticker and text "hi" give
     * "assistantId:a>>END-HEADERS{STICKER:...}>>DOCUMENThi".
     */
    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        // The header is written without a line break, so extractHeaders sees it as a single line.
        if(assistantId != null) {
            result.append(String.format("assistantId:%s", assistantId));
            result.append(END_HEADERS);
        }

        // Float items
        if (floatItems != null) {
            for (int i = 0; i < floatItems.size(); i++) {
                result.append(floatItems.get(i).toString());
            }
            // The float list always exists after construction, so this separator is written even
            // when there are no floating items.
            result.append(DOCUMENT_SEPARATOR);
        }

        // Text items
        for (int i = 0; i < items.size(); i++) {
            // Text items write their raw text; sticker items wrap their markup in line breaks,
            // which extractInlineItems strips again when parsing.
            result.append(items.get(i).toString());
        }

        return  result.toString();
    }

    /**
     * Blank text yields one empty text item; otherwise headers, float markup and body are split
     * off in that order before inline parsing.
     */
    private void textAnalysis(String theText) {

        if (floatItems == null) {
            floatItems = new ArrayList<>();
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        // Verify if the diary post is empty
        if (theText == null || theText.trim().length() == 0) {

            text = "";
            // Gives the editor one empty text item to work with even for a blank post.
            items.add(new PostBeanItemText(0, ""));

        } else {

            // Without the header marker the whole text is taken as float markup and body.
            String[] parts = theText.split(END_HEADERS);
            if (parts.length > 1) {
                // Extract headers
                extractHeaders(parts[0]);
                theText = parts[1];
            } else {
                theText = parts[0];
            }

            // The limit -1 keeps an empty body, so markup followed by >>DOCUMENT stays markup.
            parts = theText.split(DOCUMENT_SEPARATOR, -1);

            if(parts.length == 1) {
                // There aren't any floating items
                text = parts[0];
            } else {
                // The body follows the first ">>DOCUMENT"; everything before it is float markup.
                text = parts[1];

                // Extract floating items
                extractFloatItems(parts[0]);
            }

            // Extract inline items
            extractInlineItems(text);

        }
    }

    /**
     * Each line must split into exactly two parts on ":", so a value containing a colon is
     * ignored; only the assistantId key is recognized.
     */
    private void extractHeaders(String theHeadersText) {

        String[] headerLines = theHeadersText.split("\n");

        for (int i = 0; i < headerLines.length; i++) {
            String[] keyValue = headerLines[i].split(":");
            if(keyValue.length == 2) {
                if(keyValue[0].equals("assistantId")) {
                    assistantId = keyValue[1];
                }
            }
        }

    }

    /**
     * Each "{STICKER:...}" match needs at least four fields: resource id, thumbnail id, x and y.
     */
    private void extractFloatItems(String theFloatText) {

        Pattern floatItemPattern = Pattern.compile(FLOAT_ITEM_PATTERN);

        // Select float items
        Matcher floatItemMatcher = floatItemPattern.matcher(theFloatText);

        int resourceId;
        int thumbnailResourceId;
        float posX;
        float posY;
        float scaleX;
        float scaleY;
        float angle;
        String[] values;

        // Extract the float items
        while(floatItemMatcher.find()) {

            if(floatItemMatcher.groupCount() == 1) {
                values = floatItemMatcher.group(1).split(";");
                if(values.length >= 4) {
                    // A non-numeric field makes parseInt or parseFloat throw
                    // NumberFormatException, which propagates to the caller and aborts the whole
                    // parse.
                    resourceId = Integer.parseInt(values[0]);
                    thumbnailResourceId = Integer.parseInt(values[1]);
                    posX = Float.parseFloat(values[2]);
                    posY = Float.parseFloat(values[3]);
                    // At scaleX:[4], scaleY:[5] and angle:[6]
                    if(values.length == 7) {
                        scaleX = Float.parseFloat(values[4]);
                        scaleY = Float.parseFloat(values[5]);
                        angle = Float.parseFloat(values[6]);

                        floatItems.add(new FloatPostBeanItemSticker(posX, posY, scaleX, scaleY, angle, resourceId, thumbnailResourceId));
                    } else {
                        // Four to six fields, or more than seven, keep only the position; any
                        // extra fields are ignored.
                        floatItems.add(new FloatPostBeanItemSticker(posX, posY, resourceId, thumbnailResourceId));
                    }
                }
            }
        }
    }

    /**
     * Walks the inline markup while pos marks the end of the last markup consumed. The text
     * between pos and each match becomes a text item, followed by the media item the factory
     * builds from the markup.
     */
    private void extractInlineItems(String theText) {

        Pattern postItemPattern = Pattern.compile(POST_ITEM_PATTERN);

        Matcher postItemMatcher = postItemPattern.matcher(theText);

        int pos = 0;
        int posIni = 0;

        String itemType;
        String itemValue;
        PostBeanItem item = null;
        PostBeanItem postText;

        while(postItemMatcher.find()) {

            if(postItemMatcher.groupCount() == 2) {

                posIni = postItemMatcher.start(0);
                itemType = postItemMatcher.group(1);
                itemValue = postItemMatcher.group(2);

                // Item Text
                StringBuilder itemTextValue = new StringBuilder(theText.substring(pos, posIni));
                // The first chunk keeps its leading line break; later chunks drop the one written
                // after the preceding markup.
                if(pos > 0) {
                    removeFirstLineBreak(itemTextValue);
                }
                // Remove last line break
                removeLastLineBreak(itemTextValue);
                // The text item starts at pos, not at the match, so its offset points just after
                // the previous markup.
                postText =  new PostBeanItemText(pos, itemTextValue.toString());

                // Item Multimedia
                item = PostBeanItemFactory.createItem(posIni, itemType, itemValue);
                // Unrecognised markup adds nothing and pos stays, so it and the text before it
                // stay in the next text item.
                if(item != null) {
                    items.add(postText);
                    // pos then moves past the markup: the type is one character, so brace, type,
                    // colon and closing brace add 4; "{S:12;34}" at 10 gives pos 19.
                    items.add(item);
                    // Skip the item markup "{T:value}"
                    pos = posIni + itemValue.length() + 4;
                }

            }
        }

        // No recognized markup leaves pos at 0 and the whole body as one text item.
        if(items.isEmpty()) {
            items.add(new PostBeanItemText(0, theText));
        } else if(!(item instanceof PostBeanItemText)) {
            // Adds the text after the last consumed markup, even when empty, with its first line
            // break removed.
            StringBuilder itemTextValue = new StringBuilder(theText.substring(pos));
            // Remove first line break
            removeFirstLineBreak(itemTextValue);
            items.add(new PostBeanItemText(pos, itemTextValue.toString()));
        }

    }

    /**
     * Removes at most one leading line break.
     */
    private void removeFirstLineBreak(StringBuilder value) {

        if(value.length() > 0 && value.charAt(0) == '\n') {
            value.deleteCharAt(0);
        }

    }

    /**
     * Removes at most one trailing line break.
     */
    private void removeLastLineBreak(StringBuilder value) {

        int last = value.length() - 1;
        if(last > -1 && value.charAt(last) == '\n') {
            value.deleteCharAt(last);
        }

    }

    private String prepareTextToRender(String theText) {
        return theText;
    }

    private String prepareTextToSave(String theText) {
        return theText;
    }

}
