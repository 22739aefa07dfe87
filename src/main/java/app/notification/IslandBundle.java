/*
 * Builds the notification extras that describe an island-style presentation. Builder collects
 * fields in a root JSON object seeded with protocol 1, in an island JSON object created on the
 * first island setter, and in picture and action Bundles created on first use. The JSON names
 * pictures and actions only by string keys, so every key used in a pic or action field has to be
 * put into the matching Bundle under the same key. build() passes the builder to the private
 * constructor. The constructor nests the island object into the root only if one exists, wraps the
 * root under a version key, stores it as one string extra and attaches the Bundles that were
 * created.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IslandBundle {
    /**
     * Filled once by the constructor; getBundle returns this same instance, so callers that change
     * it change the stored extras.
     */
    private final Bundle bundle = new Bundle();

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Order matters: the island object is attached before the root is wrapped and serialized,
     * because toString captures the JSON at that moment and nothing added afterwards reaches the
     * string.
     */
    private IslandBundle(IslandBundle.Builder builder) throws JSONException {
        // If no island setter was called, the island object stays null, so neither the fixed
        // business tag nor param_island is written and the payload holds only root fields.
        if (builder.islandObject!=null){
            builder.rootObject.put("business", "mishare");
            builder.rootObject.put("param_island", builder.islandObject);
        }

        JSONObject result = new JSONObject();
        // The whole root ends up one level down, e.g. {"param_v2":{"protocol":1,...}}, and is
        // stored as a single string extra rather than as nested Bundles.
        result.put("param_v2", builder.rootObject);

        bundle.putString("miui.focus.param", result.toString());

        // The picture and action Bundles are attached only when a putPicture or putAction call has
        // created them.
        if (builder.picBundle !=null) {
            bundle.putBundle("miui.focus.pics", builder.picBundle);
        }

        if (builder.actionBundle !=null) {
            bundle.putBundle("miui.focus.actions", builder.actionBundle);
        }
    }


    public static class Builder {
        /**
         * Holds the top-level fields; each setter uses JSONObject.put, so setting the same key
         * twice keeps the last value.
         */
        private final JSONObject rootObject = new JSONObject();
        /**
         * Created by the island setters through ensureIslandObject; while it stays null, the
         * constructor leaves out the island section.
         */
        private JSONObject islandObject;
        private Bundle picBundle;
        private Bundle actionBundle;

        public Builder() throws JSONException {
            rootObject.put("protocol", 1);
        }

        /**
         * The ensure helpers create each container on first use, so a builder that never adds
         * pictures, actions or island data produces no empty entries for them.
         */
        private void ensurePicBundle() {
            if (this.picBundle == null) {
                this.picBundle = new Bundle();
            }
        }

        private void ensureActionBundle() {
            if (this.actionBundle == null) {
                this.actionBundle = new Bundle();
            }
        }

        private void ensureIslandObject() {
            if (this.islandObject == null) {
                this.islandObject = new JSONObject();
            }
        }



        /**
         * Top-level setters write straight into rootObject and return this, so calls can be
         * chained in any order.
         */
        public IslandBundle.Builder setNotifyId(String notifyId) throws JSONException {
            rootObject.put("notifyId", notifyId);
            return this;
        }

        public Builder setReopen(@NonNull String reopen) throws JSONException {
            rootObject.put("reopen", reopen);
            return this;
        }

        public Builder setTicker(String ticker) throws JSONException {
            rootObject.put("ticker", ticker);
            return this;
        }

        public Builder setTimeout(int timeout) throws JSONException {
            rootObject.put("timeout", timeout);
            return this;
        }

        public Builder setUpdatable(Boolean updatable) throws JSONException {
            rootObject.put("updatable", updatable);
            return this;
        }

        public Builder setAodTitle(String aodTitle) throws JSONException {
            rootObject.put("aodTitle", aodTitle);
            return this;
        }

        public Builder setEnableFloat(Boolean enableFloat) throws JSONException {
            rootObject.put("enableFloat", enableFloat);
            return this;
        }

        public Builder setIslandFirstFloat(Boolean islandFirstFloat) throws JSONException {
            rootObject.put("islandFirstFloat", islandFirstFloat);
            return this;
        }

        public Builder setFilterWhenNoPermission(Boolean filterWhenNoPermission) throws JSONException {
            rootObject.put("filterWhenNoPermission", filterWhenNoPermission);
            return this;
        }


        /**
         * Island setters first make sure the island object exists and then write into it; any one
         * of them is enough to make build() include the island section.
         */
        public Builder setIslandProperty(int islandProperty) throws JSONException {
            ensureIslandObject();
            islandObject.put("islandProperty", islandProperty);
            return this;
        }

        public Builder setIslandTimeout(int islandTimeout) throws JSONException {
            ensureIslandObject();
            islandObject.put("islandTimeout", islandTimeout);
            return this;
        }

        public Builder setIslandOrder(Boolean islandOrder) throws JSONException {
            ensureIslandObject();
            islandObject.put("islandOrder", islandOrder);
            return this;
        }
        public Builder setIslandPriority(int islandPriority) throws JSONException {
            ensureIslandObject();
            islandObject.put("islandPriority", islandPriority);
            return this;
        }

        public Builder setHighlightColor(String highlightColor) throws JSONException {
            ensureIslandObject();
            islandObject.put("highlightColor", highlightColor);
            return this;
        }

        public Builder setExpandedTime(int expandedTime) throws JSONException {
            ensureIslandObject();
            islandObject.put("expandedTime", expandedTime);
            return this;
        }


        /**
         * @param showIconFirst    是否使用高亮颜色展示文本
         * */
        @SuppressLint("CheckResult")
        public Builder setBigIslandText(String text, String iconKey, boolean showIconFirst ) throws JSONException {
            // Replaces any earlier bigIslandArea, including one written by setBigIslandImageText
            // or setProgressIsland. It writes a left image block whose pic is iconKey, plus a text
            // block holding the title and a highlight flag taken from showIconFirst. iconKey must
            // name a picture added with putPicture.
            ensureIslandObject();

            JSONObject iconObject = new JSONObject();
            iconObject.put("type", 4);
            iconObject.put("pic",iconKey);

            JSONObject iamgeTextInfoLeft = new JSONObject();
            iamgeTextInfoLeft.put("type", 1);
            iamgeTextInfoLeft.put("picInfo", iconObject);


            JSONObject textInfoRight = new JSONObject();
            textInfoRight.put("title", text);
            textInfoRight.put("showHighlightColor", showIconFirst);

            JSONObject bigIslandAreaObject = new JSONObject();
            bigIslandAreaObject.put("imageTextInfoLeft", iamgeTextInfoLeft);
            bigIslandAreaObject.put("textInfo", textInfoRight);

            islandObject.put("bigIslandArea", bigIslandAreaObject);

            return this;
        }



        /**
         * Replaces any earlier smallIslandArea. Only type 2 adds loop and autoplay:
         * setSmallIsland(2, k) yields picInfo {type:2, pic:k, loop:true, autoplay:true}, while
         * type 1 yields just type and pic.
         */
        public Builder setSmallIsland(int type, String key) throws JSONException {
            ensureIslandObject();

            JSONObject picInfoObject = new JSONObject();
            picInfoObject.put("type",type);
            picInfoObject.put("pic", key);
            if (type==2){
                picInfoObject.put("loop", true);
                picInfoObject.put("autoplay", true);
            }

            JSONObject smallIslandAreaObject = new JSONObject();
            smallIslandAreaObject.put("picInfo", picInfoObject);

            islandObject.put("smallIslandArea", smallIslandAreaObject);

            return this;
        }

        /**
         * Uses the same left image block as setBigIslandText, but the right side is a second
         * picture keyed by islandImageInfo instead of text; it also overwrites bigIslandArea.
         */
        @SuppressLint("CheckResult")
        public Builder setBigIslandImageText(String picInfo, String islandImageInfo ) throws JSONException {
            ensureIslandObject();

            JSONObject iconObject = new JSONObject();
            iconObject.put("type", 4);
            iconObject.put("pic", picInfo);

            JSONObject imageTextInfoLeft = new JSONObject();
            imageTextInfoLeft.put("type",1);
            imageTextInfoLeft.put("picInfo", iconObject);

            JSONObject islandImageObject = new JSONObject();
            islandImageObject.put("type", 4);
            islandImageObject.put("pic", islandImageInfo);

            JSONObject bigIslandAreaObject = new JSONObject();
            bigIslandAreaObject.put("imageTextInfoLeft", imageTextInfoLeft);
            bigIslandAreaObject.put("picInfo", islandImageObject);

            islandObject.put("bigIslandArea", bigIslandAreaObject);

            return this;
        }

        /**
         * Fills both island areas at once and overwrites any smallIslandArea or bigIslandArea set
         * earlier, so a later setSmallIsland or big island setter would replace half of this
         * layout. One progressInfo object (progress, both color strings, isCCW true) is reused in
         * both areas. The same pic key appears with type 1 in the small area and type 4 in the big
         * area.
         */
        public Builder setProgressIsland(String pic, int progress, String colorReach, String colorUnReach) throws JSONException {
            ensureIslandObject();

            JSONObject progressInfoJsonObject = new JSONObject();
            progressInfoJsonObject.put("progress", progress);
            progressInfoJsonObject.put("colorReach", colorReach);
            progressInfoJsonObject.put("colorUnReach", colorUnReach);
            progressInfoJsonObject.put("isCCW", true);


            JSONObject picInfoObject = new JSONObject();
            picInfoObject.put("type",1);
            picInfoObject.put("pic", pic);

            JSONObject combinePicInfoObject = new JSONObject();
            combinePicInfoObject.put("picInfo", picInfoObject);
            combinePicInfoObject.put("progressInfo", progressInfoJsonObject);

            JSONObject smallIslandAreaObject = new JSONObject();
            smallIslandAreaObject.put("combinePicInfo", combinePicInfoObject);

            islandObject.put("smallIslandArea", smallIslandAreaObject);


            JSONObject iconObject = new JSONObject();
            iconObject.put("type", 4);
            iconObject.put("pic", pic);

            JSONObject imageTextInfoLeft = new JSONObject();
            imageTextInfoLeft.put("type",1);
            imageTextInfoLeft.put("picInfo", iconObject);

            JSONObject progressTextInfoObject = new JSONObject();
            progressTextInfoObject.put("progressInfo", progressInfoJsonObject);

            JSONObject bigIslandAreaObject = new JSONObject();
            bigIslandAreaObject.put("imageTextInfoLeft", imageTextInfoLeft);
            bigIslandAreaObject.put("progressTextInfo", progressTextInfoObject);

            islandObject.put("bigIslandArea", bigIslandAreaObject);

            return this;
        }



        /**
         * Icons are stored under the same string keys that the JSON pic fields name; putting the
         * same key again replaces the earlier icon.
         */
        public Builder putPicture(String key, Icon picture) {
            ensurePicBundle();
            picBundle.putParcelable(key,picture);
            return this;
        }

        /**
         * Actions are found by the key that a JSON action field carries, so this key must match
         * that button's action entry.
         */
        public Builder putAction(String key, Notification.Action action) {
            ensureActionBundle();
            actionBundle.putParcelable(key, action);
            return this;
        }

        /**
         * appIconPkg is written only for a non-empty appIconPackage. The button array goes to the
         * root actions field; a null array writes nothing, so any earlier actions value stays.
         */
        public Builder setChatInfo(String picProfile, String picProfileDark, String title, String content, String appIconPackage, JSONArray textButton) throws JSONException {
            JSONObject result = new JSONObject();

            result.put("picProfile", picProfile);
            result.put("picProfileDark", picProfileDark);
            if(!appIconPackage.isEmpty()) {
                result.put("appIconPkg", appIconPackage);
            }
            result.put("title", title);
            result.put("content", content);

            rootObject.put("chatInfo", result);

            if(textButton != null){
                rootObject.put("actions", textButton);
            }
            return this;
        }


        /**
         * Returns void, so it has to end a call chain. It writes iconTextInfo, the same key
         * setAnimTextInfo uses, so whichever runs last wins.
         */
        public void setIconText(String title, String islandImageInfo) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("title", title);
            result.put("content", islandImageInfo);
            rootObject.put("iconTextInfo", result);
        }


        /**
         * Builds iconTextInfo with an animated icon (type 0, light and dark source keys). A root
         * picInfo using the given key for both light and dark is added only for a non-empty
         * appIconPackage. Buttons go under textButton, which is a different root key from the
         * actions field setChatInfo uses.
         */
        public void setAnimTextInfo(String animIconKey, String animIconDarkKey, String title, String content, String appIconPackage, JSONArray textButton) throws JSONException {
            JSONObject result = new JSONObject();

            result.put("title", title);
            result.put("content", content);

            JSONObject animIconInfo = new JSONObject();
            animIconInfo.put("type", 0);
            animIconInfo.put("src", animIconKey);
            animIconInfo.put("srcDark", animIconDarkKey);

            result.put("animIconInfo", animIconInfo);

            rootObject.put("iconTextInfo", result);

            if(!appIconPackage.isEmpty()) {

                JSONObject iconInfo = new JSONObject();
                iconInfo.put("type", 1);
                iconInfo.put("pic", appIconPackage);
                iconInfo.put("picDark", appIconPackage);

                rootObject.put("picInfo", iconInfo);
            }

            rootObject.put("textButton", textButton);

        }

        /**
         * Unlike setAnimTextInfo, this always writes picInfo, even for an empty key, and puts
         * baseInfo with a fixed type 2 plus the title and content.
         */
        public void setBaseInfo(String title, String content, String appIconPackage, JSONArray textButton) throws JSONException {
            JSONObject result = new JSONObject();

            result.put("type", 2);
            result.put("title", title);
            result.put("content", content);

            rootObject.put("baseInfo", result);

            JSONObject iconInfo = new JSONObject();
            iconInfo.put("type", 1);
            iconInfo.put("pic", appIconPackage);
            iconInfo.put("picDark", appIconPackage);

            rootObject.put("picInfo", iconInfo);

            rootObject.put("textButton", textButton);

        }




        /**
         * Each call serializes the builder's state at that moment into a new IslandBundle.
         */
        public IslandBundle build() throws JSONException {
            return new IslandBundle(this);
        }

    }
}
