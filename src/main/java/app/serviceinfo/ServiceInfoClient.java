/*
 * Facade that owns a service info repository and a refresh strategy. The strategy is started with
 * this client as its source and pulls data through request, which delegates to the repository's
 * update; key and URL lookups read the repository's in-memory tables.
 */
package app.serviceinfo;

import service.refresh.RefreshStrategy;
import service.refresh.ServiceInfoSource;

/**
 * 服务信息客户端
 */
public class ServiceInfoClient implements service.refresh.ServiceInfoSource {

    public RefreshStrategy updater;

    /**
     * 本地服务数据仓库
     */
    public final
    ServiceInfoRepository repository;


    public ServiceInfoClient(ServiceInfoRepository repository) {
        this.repository = repository;
    }

    /**
     * 客户端初始化
     *
     * @param baseUrl 主要是用来拼接对应的业务方加前缀的url
     */
    public static ServiceInfoClient create(String baseUrl, RefreshStrategy strategy) {
        // In release mode an invalid base URL is only logged, so a repository is still created
        // from it.
        Assertions.ensurePreCondition(ServiceInfoUrls.isRootUrl(baseUrl), "Got a invalid config.");
        ServiceInfoRepository repository = ServiceInfoRepository.create(baseUrl);
        ServiceInfoClient client = new ServiceInfoClient(repository);
        client.setUpdater(strategy);
        return client;
    }

    public void setUpdater(RefreshStrategy strategy) {
        // The previous strategy is stopped before being replaced so it no longer drives this
        // client; a null strategy falls back to the base strategy.
        if (this.updater != null) {
            this.updater.stop();
        }
        if (strategy == null) {
            strategy = new RefreshStrategy.BaseRefreshStrategy();
        }
        this.updater = strategy;
        this.updater.start(this);
    }

    /**
     * 取消本地任务
     */
    public void cancel() {
        if (updater != null) updater.stop();
    }

    /**
     * 获取一次服务数据。
     */
    @Override
    public void request(ServiceInfoSource.ServiceInfoCallback callback) {
        repository.update(callback);
    }

    public String getKeyByUrl(String url) {
       return repository.findKeyByUrl(url);
    }

    public String getUrlByKey(String key) {
        return repository.findUrlByKey(key);
    }
}
