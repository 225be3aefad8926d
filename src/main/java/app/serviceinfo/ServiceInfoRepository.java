/*
 * Keeps a key-to-URL table of services in memory, backed by local storage and refreshed from the
 * network. Construction loads stored data into kvCache and builds inverseCache from it; update
 * sends the stored digest to the fetcher and, when new data arrives, merges it into memory,
 * rebuilds the inverse index, writes it to storage and checks the stored copy matches. Nothing in
 * this class removes kvCache entries, and servers dropped by new data are also saved to a side set
 * that is merged back on the next load.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.log2.IKLog;
import app.serviceinfo2.ServerModel;
import app.serviceinfo2.ServersModel;
import app.serviceinfo2.ServiceInfoModel;
import service.refresh.ServiceInfoSource;

/**
 * kvCache maps key to the stored URL string, which may still be relative; inverseCache maps that
 * string back to its key and is replaced as a whole new map on rebuild, with volatile making the
 * new reference visible to other threads.
 */
public class ServiceInfoRepository {

    /**
     * 本地存储和解析操作的对象。
     */
    public final ServiceInfoStore storage;

    /**
     * 网络请求操作的配置信息
     */
    public final ServiceInfoFetcher config;

    /**
     * 根地址
     */
    public final String baseUrl;

    /**
     * [k:v] -> [key:url]
     * 内存中的服务信息仓库
     */
    public final ConcurrentHashMap<String, String> kvCache = new ConcurrentHashMap<>();

    /**
     * [v:k] -> [url:key] 反向索引表
     */
    public volatile ConcurrentHashMap<String, String> inverseCache = new ConcurrentHashMap<>();


    /**
     * Loads nothing itself; create runs loadCache afterwards, so a repository built directly
     * starts with empty tables.
     */
    public ServiceInfoRepository(
            ServiceInfoStore storage,
            ServiceInfoFetcher config,
            String baseUrl) {
        this.storage = storage;
        this.config = config;
        this.baseUrl = baseUrl;
    }

    /**
     * 新建服务数据仓库
     */
    public static ServiceInfoRepository create(String baseUrl) {
        // 创建本地仓库
        ServiceInfoStore storage = ServiceInfoStore.create(baseUrl);
        // 创建网络获取层
        ServiceInfoFetcher fetcher = ServiceInfoFetcher.of(baseUrl);
        // 整合数据仓库
        ServiceInfoRepository repository = new ServiceInfoRepository(storage, fetcher, baseUrl);
        // 加载本地数据
        repository.loadCache();
        return repository;
    }


    /**
     * Keys and URLs are trimmed, null models skipped, and entries with an empty key or URL
     * reported and dropped. The resolved URL is checked for a host and path, yet the trimmed
     * original is what gets stored; in release mode a repeated key overwrites, so the last
     * occurrence wins.
     */
    public final HashMap<String, String> buildUrlMap(ServiceInfoModel infoModel) {
        HashMap<String, String> map = new HashMap<>();
        final ServersModel data;
        if (infoModel != null && (data = infoModel.data) != null) {
            final List<ServerModel> serverModels = data.servers;

            if (serverModels != null && serverModels.size() != 0) {
                for (ServerModel model : serverModels) {
                    if (model == null) continue;

                    //  key  -> url
                    final String key;
                    if (model.key == null) {
                        key = "";
                    } else {
                        key = model.key.trim();
                    }
                    final String originValue;
                    if (model.url == null) {
                        originValue = "";
                    } else {
                        originValue = model.url.trim();
                    }

                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(originValue)) {
                        // ensureInvariant(false) throws in debug mode; in release it only logs and
                        // continue skips the entry.
                        Assertions.ensureInvariant(false, "find a broken key-url: " + key + " - " + originValue);
                        continue;
                    }

                    // url 格式检验
                    String formatUrl = "";
                    try {
                        // Parsing only validates: an exception or a missing host or path is
                        // reported, and the entry is kept either way.
                        formatUrl = formatUrl(originValue);
                        Uri uri = Uri.parse(formatUrl);
                        String urlHost = uri.getHost();
                        String urlPath = uri.getPath();

                        Assertions.ensurePostConditionFormat(
                                urlHost != null && urlPath != null,
                                "");
                    } catch (Throwable e) {
                        Assertions.ensurePostConditionFormat(
                                false, "find a invalid format url: originValue -> " + originValue + "  formatUrl -> " + formatUrl);
                    }
                    // 确保key，不可重复
                    Assertions.ensureInvariantLazy(() -> !map.containsKey(key)
                            , () -> "Find a repetitive key! \t last K-V: " + key + "->" + map.get(key)
                                    + "\tconflict K-V: " + key + "->" + originValue);

                    // Reached in release mode even after the duplicate check failed, so the later
                    // URL replaces the earlier one.
                    map.put(key, originValue);
                }
            }
        }
        return map;
    }

    /**
     * 不可逆的反向转化表
     *
     * @param map 原始表
     * @return 逆向转化表
     */
    public final ConcurrentHashMap<String, String> invertMap(Map<String, String> map) {
        ConcurrentHashMap<String, String> result = new ConcurrentHashMap<>();
        for (String k : map.keySet()) {
            if (TextUtils.isEmpty(k)) {
                continue;
            }

            String urlVal = map.get(k);
            if (TextUtils.isEmpty(urlVal)) {
                continue;
            }

            // If two keys share one URL only the key iterated last survives, which is why the
            // inversion cannot be undone.
            result.put(urlVal, k);
        }
        return result;
    }

    /**
     * 验证是不是需要升级信息
     */
    public Set<ServerModel> diffServers(ServiceInfoModel oldInfo, ServiceInfoModel newModelData) {
        // Collects clones of servers that the new list lacks, taken from the old list plus the
        // stored side set and compared by HashSet equality. A missing or empty old list yields an
        // empty set even if the side set has entries; a missing or empty new list returns every
        // old entry but ignores the side set. newModelData must not be null.
        List<ServerModel> oldServers = (oldInfo == null
                || oldInfo.data == null) ? null : oldInfo.data.servers;
        List<ServerModel> newServers = newModelData.data == null ? null : newModelData.data.servers;
        Set<ServerModel> diff = new HashSet<>();

        if (oldServers == null || oldServers.isEmpty()) {
            return diff;
        }
        if (newServers == null || newServers.isEmpty()) {
            for (ServerModel model : oldServers) {
                if (model != null) diff.add(model.clone());
            }
            return diff;
        }
        // Merging the side set carries servers dropped in earlier updates into this diff again.
        HashSet<ServerModel> oldServerSet = new HashSet<>(oldServers);

        Set<ServerModel> serviceInfoSet = storage.getServiceInfoSet();
        if (serviceInfoSet != null && serviceInfoSet.size() > 0) {
            oldServerSet.addAll(serviceInfoSet);
        }
        HashSet<ServerModel> newServerSet = new HashSet<>(newServers);
        for (ServerModel model : oldServerSet) {
            if (model != null && !newServerSet.contains(model)) {
                diff.add(model.clone());
            }
        }
        return diff;
    }

    /**
     * 刷新到本地缓存
     */
    public final void flushToDisk(ServiceInfoModel modelData) {
        // Invalid models are only logged. Locking on storage keeps the old-model read, the diff
        // and both writes together against other code synchronizing on the same storage.
        if (ServiceInfoModel.isValid(modelData)) {
            synchronized (storage) {
                // localServiceModel -> 本地数据
                ServiceInfoModel localServiceModel = storage.loadServiceInfo();
                Set<ServerModel> diff = diffServers(localServiceModel, modelData);
                if (!diff.isEmpty()) {
                    // Written only when some server disappeared; a failed write is reported and
                    // the main model is saved anyway.
                    boolean writeDiffSuccessful = storage.saveServiceInfoSet(diff);
                    Assertions.ensurePostConditionFormat(writeDiffSuccessful, "flush to disk failed! writeDiffSuccessful = false");
                }
                boolean writeMainSuccessful = storage.saveServiceInfo(modelData);
                Assertions.ensurePostConditionFormat(writeMainSuccessful, "flush to disk failed! writeMainSuccessful = false");
            }
        } else {
            Assertions.logInfo("ServiceInfoContent", "model is invalid, can't flush to Disk");
        }
    }

    /**
     * 格式化为带有协议和域名的url
     */
    public final String formatUrl(String origUrl) {
        String result = origUrl;
        if (!TextUtils.isEmpty(origUrl)
                && !origUrl.startsWith("http")
                && !TextUtils.isEmpty(baseUrl)) {
            boolean inLoaderEnd = baseUrl.endsWith("/");
            boolean originStart = origUrl.startsWith("/");
            // Exactly one side has the slash, so plain concatenation yields one.
            if ((inLoaderEnd && !originStart) || (!inLoaderEnd && originStart)) {
                result = baseUrl + origUrl;
            }

            if (!inLoaderEnd && !originStart) {
                result = baseUrl + "/" + origUrl;
            }
            if (inLoaderEnd && originStart) {
                result = baseUrl.substring(0, baseUrl.length() - 1) + origUrl;
            }
        }
        return result == null ? "" : result;
    }

    /**
     * 通过url在服务仓库中查找匹配到的key。复杂度：~O(1)。
     *
     * @param url 目标url字符串，不可为null
     */
    public String findKeyByUrl(String url) {
        // Returns an empty string when nothing matches. With an empty inverseCache it scans
        // kvCache for the first key whose URL equals url exactly, so url must not be null.
        // Matching is on stored strings, so an absolute URL does not find a relative entry.
        String keyResult = "";
        if (inverseCache == null || inverseCache.isEmpty()) {
            for (String key : this.kvCache.keySet()) {
                if (key != null && url.equals(this.kvCache.get(key))) {
                    keyResult = key;
                    break;
                }
            }

        } else {
            String key1 = inverseCache.get(url);
            if (key1 != null) {
                keyResult = key1;
            }
        }
        return keyResult;
    }


    /**
     * 获取本地数据信息的摘要
     */
    public String getMd5() {
        // Digest of the stored model, which update sends to the fetcher; an empty digest is
        // reported but still returned.
        ServiceInfoModel localServiceModel = storage.loadServiceInfo();
        String md5 = ServiceInfoModel.getMd5(localServiceModel);
        Assertions.ensurePostConditionFormat(
                !TextUtils.isEmpty(md5),
                "Can't get md5 or got an empty md5!");
        return md5;
    }

    /**
     * 通过key在服务仓库查找对应的URL字符串。复杂度：~O(1)。
     *
     * @param key 目标key字符串，不可为null
     */
    public String findUrlByKey(String key) {

        // 先确认模板的类型,读取真实的url和方法
        String formatUrl = this.kvCache.get(key);

        // A missing key gives null, which is reported and then turned into an empty string by
        // formatUrl, so callers get an empty string. A null key throws because ConcurrentHashMap
        // rejects null lookups.
        Assertions.ensurePostConditionFormat(
                !TextUtils.isEmpty(formatUrl), " Find an empty url !!!!!!  ---->>  key: " + key);

        // 检查模板来源的正确性
        formatUrl = formatUrl(formatUrl);
        // Resolution against baseUrl happens on every lookup, so kvCache may keep relative URLs.
        return formatUrl;
    }


    /**
     * 加载并更新本地缓存数据，并构建缓存表
     */
    public final void loadCache() {
        // 1.加载本地
        ServiceInfoModel localServiceModel = storage.loadServiceInfo();
        // Side-set entries go in before the main model so its URL wins for any key in both, and
        // the inverse index is rebuilt last to cover both. A null local model is reported and
        // leaves only side-set entries.
        Set<ServerModel> localSlaveMap = storage.getServiceInfoSet();
        Assertions.ensurePostConditionFormat(localServiceModel != null, "Can't get service info model from storage.");
        // 1.1 整合本地SlaveMap
        fillKVCache(localSlaveMap);
        // 1.2 刷新本地数据
        updateKVCache(localServiceModel);
        // 1.3 构建反向索引表
        rebuildInverseCache();
        // An empty table is reported; in release the repository still comes up, and lookups return
        // empty strings.
        Assertions.ensurePostConditionFormat(this.kvCache.size() != 0, "updateKVCache failed! no data exits!");
    }


    /**
     * 动态更新逻辑， 通过传入不同的fetcher对象实现静动态更新的逻辑
     */
    public void update(final ServiceInfoSource.ServiceInfoCallback callback) {
        // 本地数据模型
        final String curMd5 = getMd5();

        // When paasModel is false, caches and storage are left untouched and the callback still
        // receives modelData's JSON.
        config.fetchAsync(curMd5, new ServiceInfoFetcher.FetchCallback() {

            @Override
            public void onSuccess(ServiceInfoModel modelData, boolean paasModel) {
                if (!paasModel) {
                    IKLog.debug("ServiceInfo", "Service info update successfully, no new data.");
                    if (callback != null) {
                        callback.onUpdate(modelData.toJson());
                    }
                    return;
                }

                // 下载完成，更新内存缓存
                final String requestSystem = modelData.toJson();
                Assertions.ensurePreCondition(!TextUtils.isEmpty(requestSystem), "Empty service info data from server");

                // Memory is updated before disk, so lookups use the new URLs even if the following
                // write fails.
                updateKVCacheOf(ServiceInfoRepository.this, modelData);
                rebuildInverseCacheOf(ServiceInfoRepository.this);
                flushModelOf(ServiceInfoRepository.this, modelData);

                // Confirms the flush took effect by comparing the stored model's JSON with the
                // received JSON.
                Assertions.ensurePostCondition(
                        () -> isSameAsStored(requestSystem),
                        "Empty service info data from server");

                IKLog.debug("ServiceInfo",
                        "Service info update successfully! current k-v size is " + kvCacheOf(ServiceInfoRepository.this).size());

                if (callback != null) {
                    callback.onUpdate(requestSystem);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                // Failure leaves caches and storage as they were, and errMsg is not passed on.
                IKLog.warn("ServiceInfo", "Service info update failed.");
                if (callback != null) {
                    callback.onFailure();
                }
            }

            private boolean isSameAsStored(String requestSystem) {
                ServiceInfoModel freshModel = storageOf(ServiceInfoRepository.this).loadServiceInfo();
                String freshData = (freshModel == null ? "" : freshModel.toJson());
                return requestSystem.equals(freshData);
            }
        });
    }

    /**
     * 将 ServiceInfoModel 整合 并不会清空原仓库（效率更高）
     */
    public final void updateKVCache(ServiceInfoModel model) {
        // Merges without clearing, so keys absent from the model keep their old URLs. A null model
        // is ignored silently, while an invalid one is reported.
        if (model == null) {
            return;
        }
        if (ServiceInfoModel.isValid(model)) {
            HashMap<String, String> map = buildUrlMap(model);
            this.kvCache.putAll(map);
        } else {
            Assertions.logViolation("ServiceInfoContent", "model is invalid, can't update K-V Cache incrementally");
        }
    }


    /**
     * 增量式地整合次表至主表中
     */
    public final void fillKVCache(Collection<ServerModel> slaveModels) {
        // Unlike buildUrlMap, keys and URLs are taken untrimmed and entries with an empty key or
        // URL are skipped without a report; later entries overwrite earlier ones.
        if (slaveModels == null) {
            return;
        }
        for (ServerModel model : slaveModels) {
            if (model == null) continue;
            String key = model.key;
            String url = model.url;
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url)) {
                this.kvCache.put(key, url);
            }
        }

    }

    /**
     * 重建反向索引
     */
    public final void rebuildInverseCache() {
        // The new map is fully built before the reference is swapped, so a reader sees either the
        // old or the new index, never a partial one; lookups before this call still use the old
        // index.
        this.inverseCache = invertMap(this.kvCache);
    }




    /// ----------------- 连接器方法 -----------------

    /**
     * @return kvCache
     */
    public static ConcurrentHashMap kvCacheOf(ServiceInfoRepository self) {
        // These static accessors are how the anonymous fetch callback in update reaches this
        // repository through ServiceInfoRepository.this.
        return self.kvCache;
    }

    /**
     * 重建反向索引
     */
    public static void rebuildInverseCacheOf(ServiceInfoRepository that) {
        that.rebuildInverseCache();
    }

    /**
     * 存储的模型数据
     */
    public static ServiceInfoStore storageOf(ServiceInfoRepository that) {
        return that.storage;
    }

    /**
     * 将新模型刷新到存储
     */
    public static void flushModelOf(ServiceInfoRepository that, ServiceInfoModel newModel) {
        that.flushToDisk(newModel);
    }

    /**
     * 更新本地缓存
     */
    public static void updateKVCacheOf(ServiceInfoRepository that, ServiceInfoModel newModel) {
        that.updateKVCache(newModel);
    }
}
