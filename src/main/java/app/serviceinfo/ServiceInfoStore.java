/*
 * Persists a ServiceInfoModel and a set of ServerModel entries in SharedPreferences named after
 * ServiceInfoUrls.getCacheKey(storageKey), as encrypted, Codec-encoded JSON. The main store's
 * default value is a bundled asset, looked up first under a hashed file name and then under a host
 * file name. loadServiceInfo therefore falls back to that asset when the saved value is missing or
 * invalid. decrypt passes parseable JSON through unchanged, so content in either form goes through
 * the same parsing path. Construction needs ServiceInfoManager.init to have run, so that a Context
 * exists for preferences and assets.
 */
package app.serviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import crypto.AesCipher;
import crypto.Codec;
import json.adapter.JsonUtils;
import app.prefs.PreferenceStore2;
import app.serviceinfo2.ServerModel;
import app.serviceinfo2.ServiceInfoModel;

public class ServiceInfoStore {

    /**
     * encrypt and decrypt share this key and IV, so saved values can only be read back with the
     * same pair.
     */
    private static final String KEY = "YOUR_AES_KEY";
    private static final String IV = "YOUR_AES_IV";

    /**
     * Returns "" when encryption or encoding throws.
     */
    public static String encrypt(String content) {
        String encode = "";
        try {
            byte[] encrypt = AesCipher.encryptString(content, KEY, IV);
            encode = Codec.encode(encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encode;
    }

    public final String storageKey;

    /**
     * Holds the encrypted model JSON; when nothing has been saved, it yields the asset content
     * read at construction.
     */
    public final PreferenceStore2.StringStore mainStore;

    /**
     * Holds the encrypted ServerModel set in the same preferences file, under the main key plus
     * "_diff_key", with "" as its default.
     */
    public final PreferenceStore2.StringStore diffStore;

    public ServiceInfoStore(String storageKey) {
        this.storageKey = storageKey;

        Context context = ServiceInfoManager.getInstance().getContext();

        String key = ServiceInfoUrls.getCacheKey(storageKey);
        String key2 = key + "_diff_key";

        Assertions.ensurePreCondition(context != null, "Service info manager need initialize first.");
        Assertions.ensurePreCondition(!TextUtils.isEmpty(key), "Storage key is empty!");

        // The check and the message are both passed as lambdas; hasAssetFile reads the whole asset
        // on each call.
        Assertions.ensurePreConditionLazy(() -> hasAssetFile(storageKey), () -> missingAssetMessage(storageKey));

        if (context != null) {

            SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);

            this.mainStore = PreferenceStore2.newStringStore(sp, key, readAssetForKey(storageKey));
            this.diffStore = PreferenceStore2.newStringStore(sp, key2, "");
        } else {

            // Without a Context, the stores come from PreferenceStore2.stringStore with the same
            // keys and defaults, with no SharedPreferences file behind them.
            this.mainStore = PreferenceStore2.stringStore(key, readAssetForKey(storageKey));
            this.diffStore = PreferenceStore2.stringStore(key2, "");
        }
    }

    public static boolean hasAssetFile(String storageKey) {

        return !TextUtils.isEmpty(readAssetForKey(storageKey));
    }

    @NonNull
    public static String readAssetForKey(String storageKey) {

        String content = readAsset(ServiceInfoUrls.getHashedFileName(storageKey));
        if (TextUtils.isEmpty(content)) {
            content = readAsset(ServiceInfoUrls.getHostFileName(storageKey));
        }
        if (TextUtils.isEmpty(content)) {
            Assertions.ensurePostConditionFormat(false, "read assert file failed. Content = null");
        }
        return content;
    }

    @NonNull
    public static String missingAssetMessage(String storageKey) {

        String msg = "Assert file has no service info";
        if (ServiceInfoManager.getInstance().isDebug()) {
            msg += " \t  " +
                    "file content is -> " + readAssetForKey(storageKey);
        }

        return msg;
    }

    @NonNull
    private String buildMismatchMessage() {

        String spContent = decrypt(mainStore.get());
        String assetContent = decrypt(readAssetForKey(storageKey));

        ServiceInfoModel spInfoModel = ServiceInfoModel.fromJson(spContent);
        ServiceInfoModel assetInfoModel = ServiceInfoModel.fromJson(assetContent);

        int spMapSize = spInfoModel != null
                && spInfoModel.data != null
                && spInfoModel.data.servers != null
                ? spInfoModel.data.servers.size() : 0;

        int configMapSize = assetInfoModel != null
                && assetInfoModel.data != null
                && assetInfoModel.data.servers != null
                ? assetInfoModel.data.servers.size() : 0;

        String message = String.format(
                Locale.US,
                "Got an invalid service info model !! " +
                        "parse failed or empty data otherwise " +
                        "assert file is not matched with baseUrl ???? " +
                        "check them please !!! \t" +
                        " k-v size from sp: %d; " +
                        " k-v size from backup file: %d",
                spMapSize,
                configMapSize
        );

        if (ServiceInfoManager.getInstance().isDebug()) {
            message +=
                    "\n\n sp content -> " + spContent + "\n\n assert file content  d-> " + assetContent;
        }

        return message;
    }

    /**
     * Returns "" when there is no Context or AssetManager, or when opening or reading fails (for
     * example, a missing file).
     */
    public static String readAsset(String fileName) {

        Context context = ServiceInfoManager.getInstance().getContext();

        Assertions.ensurePreCondition(context != null, "init service info manager first.");

        if (context == null) {
            return "";
        }

        AssetManager assetManager = context.getAssets();

        if (assetManager == null) {
            Assertions.ensurePostConditionFormat(
                    false, "read assert file failed. Caused by can't get assertManager.");
            return "";
        }

        try {
            // readStream closes the opened asset stream, because closing the reader also closes
            // the streams it wraps.
            String content = readStream(assetManager.open(fileName));

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @NonNull
    public static String readStream(InputStream inputStream) {

        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }

            return sb.toString();
        } catch (Exception e) {
            Assertions.ensurePostConditionFormat(false, "Read Input Stream Error! Caused by "
                    + e.getClass() + " -> " + e.getCause());
            e.printStackTrace();
        }

        return "";
    }

    public static ServiceInfoStore create(String storageKey) {

        return new ServiceInfoStore(storageKey);
    }

    /**
     * Content that Gson accepts is returned unchanged. Anything else is decoded by Codec and
     * decrypted with KEY and IV.
     */
    public final String decrypt(String content) {
        if (!isJson(content)) {
            return AesCipher.decryptToString(Codec.decode(content), KEY, IV);
        } else {
            return content;
        }
    }

    /**
     * Builds a new Gson on every call; any parse exception counts as not JSON.
     */
    public static boolean isJson(String content) {
        try {
            new Gson().fromJson(content, Object.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when no set has been saved. Otherwise it decrypts the value and parses it into
     * a HashSet of ServerModel.
     */
    public Set<ServerModel> getServiceInfoSet() {

        String spContent = diffStore.get();
        if (TextUtils.isEmpty(spContent)) {
            return null;
        }
        Type type = TypeToken.getParameterized(HashSet.class, ServerModel.class).getType();
        return JsonUtils.fromJson(decrypt(spContent), type);
    }

    /**
     * Try get model from sp firstly, if we can't get one, we read them from the asset file.
     */
    public ServiceInfoModel loadServiceInfo() {

        // mainStore.get() returns the asset content as its default, so the explicit asset read
        // below matters when a saved value exists but is invalid.
        String content = decrypt(mainStore.get());

        ServiceInfoModel model = ServiceInfoModel.fromJson(content);

        if (!ServiceInfoModel.isValid(model)) {

            // try read asset file
            content = decrypt(readAssetForKey(storageKey));
            model = ServiceInfoModel.fromJson(content);
        }

        // Checked after the fallback, so it fails only when both the saved value and the asset
        // gave empty text.
        Assertions.ensurePostConditionFormat(!TextUtils.isEmpty(content), "Can't find a valid json from sp or assert file!");
        // The mismatch message reads and parses both sources again, which is why it is passed as a
        // method reference.
        Assertions.ensurePostConditionLazy(ServiceInfoModel.isValid(model), this::buildMismatchMessage);

        return model;
    }

    /**
     * Null or empty input returns false and leaves the saved set unchanged. Copying into a HashSet
     * merges entries that ServerModel's equals treats as duplicates.
     */
    public boolean saveServiceInfoSet(Set<ServerModel> serverModels) {

        if (serverModels == null || serverModels.isEmpty()) {
            return false;
        }

        Set<ServerModel> dist = new HashSet<>(serverModels);

        String json = JsonUtils.toJson(dist);

        if (TextUtils.isEmpty(json)) {
            return false;
        }
        String encrypt = encrypt(json);
        diffStore.set(encrypt);
        return true;
    }

    /**
     * An invalid model is never written and gives false. A successful write is read back and
     * compared with what was stored.
     */
    public boolean saveServiceInfo(ServiceInfoModel model) {

        final boolean isValidModel = ServiceInfoModel.isValid(model);

        Assertions.ensurePreCondition(isValidModel, "Invalid model can't be write into main store!!");

        if (!isValidModel) {
            return false;
        }

        String json = model.toJson();

        if (TextUtils.isEmpty(json)) {
            return false;
        }
        String encrypt = encrypt(json);

        mainStore.set(encrypt);

        Assertions.ensurePostCondition(() -> isSameAsStored(encrypt), "Write to disk error, content is modified !!! this is not same with origin data!!!");

        return true;
    }

    /**
     * Exact string comparison of the encrypted text with the current main-store value.
     */
    private boolean isSameAsStored(String content) {

        return content.equals(mainStore.get());
    }
}
