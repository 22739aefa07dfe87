/*
 * Converts ClipData into lists of URIs and turns shared text items into files holding that text.
 * convertTextToFiles drives the conversion: it calls saveTextItemsToFiles, which writes each text
 * item through FileUtils.saveTextToFile, and then rebuilds a ClipData holding only the resulting
 * file URIs under the original description. getUris works on its own and just collects item URIs.
 */
package app.util2;

import android.content.ClipData;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ClipDataHelper {
  
    /**
     * Collects item URIs in order; a null ClipData gives an empty list, and null items or items
     * without a URI are logged and skipped, so the list can be shorter than getItemCount.
     */
    public static List<Uri> getUris(ClipData clipData) {
      int i = 0;
      int itemCount = clipData != null ? clipData.getItemCount() : 0;
      List<Uri> uris = new ArrayList<>(itemCount);
      while (i < itemCount) {
          ClipData.Item item = clipData.getItemAt(i);
          if (item == null || item.getUri() == null) {
            MiShareLogger.error("ClipDataUtils", "item is null ");
          } else {
            uris.add(item.getUri());
          }
        i++;
      }
      return uris;
    }

    /**
     * Returns null for null or empty input, otherwise one file URI per item with non-empty text,
     * in item order; items without text add nothing, so the list can be empty.
     */
    private static List<Object> saveTextItemsToFiles(ClipData clipData) {
        String text;
        if (clipData == null || clipData.getItemCount() <= 0) {
            return null;
        }
        int itemCount = clipData.getItemCount();
        List<Object> ret = new ArrayList<>();
        // One timestamp serves the whole batch, so every file name from one call is built on the
        // same base.
        long tm = System.currentTimeMillis();
        for (int i = 0; i < itemCount; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (!TextUtils.isEmpty(item.getText())) {
                String fileName;
                // HTML wins over plain text when an item carries both, so such an item is saved as
                // .html with its markup.
                if (!TextUtils.isEmpty(item.getHtmlText())) {
                    // i + tm is numeric addition done before the concatenation: with tm = 5000 and
                    // i = 2 the name is "5002.html", not "25000.html".
                    fileName = i + tm + ".html";
                    MiShareLogger.info("ClipDataUtils", "save html file:" + fileName);
                    text = item.getHtmlText();
                } else {
                    fileName = i + tm + ".txt";
                    MiShareLogger.info("ClipDataUtils", "save txt file:" + fileName);
                    text = item.getText().toString();
                }
                // Only Uri values go into this list, which the casts in convertTextToFiles depend
                // on.
                ret.add(Uri.fromFile(FileUtils.saveTextToFile(text, fileName)));
            }
        }
        return ret;
    }

    /**
     * Returns a new ClipData only when at least one text item was saved; null, empty or text-free
     * input comes back unchanged, and items without text are not carried into the converted
     * result.
     */
    public static ClipData convertTextToFiles(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() > 0) {
            long start = SystemClock.elapsedRealtime();
            List<Object> textFiles = saveTextItemsToFiles(clipData);
            MiShareLogger.info("ClipDataUtils", "updateTextToFile|save text cost:" + (SystemClock.elapsedRealtime() - start));
            if (textFiles == null || textFiles.isEmpty()) {
                MiShareLogger.info("ClipDataUtils", "updateTextToFile| no text files");
            } else {
                Uri firstUri = (Uri) textFiles.get(0);
                // ClipData has no empty constructor, so the first URI seeds it and the remaining
                // ones are appended with addItem.
                ClipData.Item item = new ClipData.Item(firstUri);
                ClipData convertData = new ClipData(clipData.getDescription(), item);
                for (int i = 1; i < textFiles.size(); i++) {
                    Uri uri = (Uri) textFiles.get(i);
                    ClipData.Item otherItem = new ClipData.Item(uri);
                    convertData.addItem(otherItem);
                }
                MiShareLogger.info("ClipDataUtils", "updateTextToFile| has txt file");
                return convertData;
            }
        }
        return clipData;
    }
}
