/*
 * Builds the app's environment setup from manifest meta-data, string resources and shared
 * preferences, then answers which environment is active and which service URL, token and config
 * map belong to it. create collects the default name, the cached name and, for the QA, Beta and
 * Production environments, a normalized URL, a token and a config map. It passes them to the
 * constructor and then calls validate, which throws an Error on bad settings. The active
 * environment is held in currentEnv; saveEnvironment and resetEnvironment change both that field
 * and the stored preference, so later lookups and later launches follow the change.
 */
package app.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.env.MetaDataReader;
import app.env.ResourceReader;
import app.env.UrlUtils;
import app.env.StringPrefixUtils;
import app.env.IkLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tech.fenmeria.ikenv.environment.IKEnvironment;

public class EnvironmentConfig {
    public static final String QA_ENV_NAME = IKEnvironment.QA.getName();
    public static final String BETA_ENV_NAME = IKEnvironment.Beta.getName();
    public static final String PRODUCTION_ENV_NAME = IKEnvironment.Production.getName();
    /**
     * These keys name the meta-data entries that hold each environment's service URL; create reads
     * all three.
     */
    public static final String qaKey = "ahenv_" + QA_ENV_NAME;
    public static final String productionKey = "ahenv_" + PRODUCTION_ENV_NAME;
    public static final String betaKey = "ahenv_" + BETA_ENV_NAME;


    // 默认环境名称与缓存的历史环境名称
    public final String defaultEnv;
    /**
     * Environment name read from preferences at startup, or null when none is stored; volatile so
     * a write by resetEnvironment is seen by readers on other threads.
     */
    public volatile String historyEnv;

    /**
     * 保存环境对应的服务地址
     * 以环境名称为 key
     */
    public final HashMap<String, String> serviceUrls;

    /**
     * 保存环境对应的 token
     */
    public final HashMap<String, String> tokens;

    /**
     * 保存环境对应的配置
     */
    public final HashMap<String, Map<String, Object>> configs;

    /**
     * 当前环境缓存
     */
    public volatile IKEnvironment currentEnv;


    /**
     * The maps are stored as passed, keyed by environment name.
     */
    public EnvironmentConfig(
            String defaultEnv,
            String historyEnv,
            HashMap<String, String> serviceUrls,
            HashMap<String, String> tokens,
            HashMap<String, Map<String, Object>> configs) {
        // All fields must be assigned before currentEnvironment runs below, because it reads
        // historyEnv and defaultEnv. With currentEnv still null, the cached value becomes the
        // history environment when it resolves, otherwise the default.
        this.defaultEnv = defaultEnv;
        this.historyEnv = historyEnv;
        this.serviceUrls = serviceUrls;
        this.tokens = tokens;
        this.configs = configs;
        // 构造函数里直接缓存当前环境
        currentEnv = currentEnvironment();
    }

    /**
     * Reads a comma-separated key list from resource ahenv_<env>_config, or ikenv_<env>_config
     * when that is empty, then looks up each key's value under the same two prefixes. For env e
     * and list " a, ,b", the blank entry is skipped and key a is tried as ahenv_e_a, then
     * ikenv_e_a. The result is an empty map, never null, when no list is found.
     */
    public static Map<String, Object> loadEnvConfig(Context ctx, String env) {
        Map<String, Object> config = new HashMap<>();
        String k = String.format("ahenv_%s_config", env);
        String keys = ResourceReader.getStringResource(ctx, k);
        if (TextUtils.isEmpty(keys)) {
            k = String.format("ikenv_%s_config", env);
            keys = ResourceReader.getStringResource(ctx, k);
        }
        if (!TextUtils.isEmpty(keys)) {
            String[] splitKeys = keys.split(",");
            if (splitKeys.length > 0) {
                for (String item : splitKeys) {
                    if (item == null) {
                        continue;
                    }
                    String key = item.trim();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    k = String.format("ahenv_%s_%s", env, key);
                    Object value = ResourceReader.getResourceValue(ctx, k);
                    if (value == null) {
                        k = String.format("ikenv_%s_%s", env, key);
                        value = ResourceReader.getResourceValue(ctx, k);
                    }
                    if (value instanceof String) {
                        String sv = (String) value;
                        // Only prefixed string values are rewritten by normalizeUrl; other values
                        // and types are stored unchanged.
                        if (StringPrefixUtils.isPrefixed(sv)) {
                            value = StringPrefixUtils.normalizeUrl(sv);
                        }
                    }
                    // Keys whose value resolves under neither prefix are logged and left out, so
                    // the map holds only found keys.
                    if (value == null) {
                        IkLog.logWarning("IKEnvironmentConfig",
                                String.format("Can't find config of %s env, whose name is %s", env, key));
                    } else {
                        config.put(key, value);
                    }
                }
            }
        }
        return config;
    }

    /**
     * 加載環境對應的token
     */
    public static String loadToken(Context ctx, String env) {
        // Sources are tried in order: string resource ahenv_<env>_token, manifest meta-data under
        // the same key, then resource ikenv_<env>_token. Only a null result moves on to the next
        // source, and the result is null when all three miss.
        String k = String.format("ahenv_%s_token", env);
        String token = ResourceReader.getStringResource(ctx, k);
        if (token == null) {
            Bundle bundle = MetaDataReader.readMetaData(ctx);
            token = (String) bundle.get(k);
        }
        if (token == null) {
            k = String.format("ikenv_%s_token", env);
            token = ResourceReader.getStringResource(ctx, k);
        }
        return token;
    }

    /**
     * The ahenv_config file is checked first, so a name saved there wins over one in ikenv_config;
     * the result is null when neither holds current_env.
     */
    public static String readCurrentEnvName(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        String value = sp == null ? null : sp.getString("current_env", null);
        if (value == null) {
            sp = context.getSharedPreferences("ikenv_config", Context.MODE_PRIVATE);
            value = sp == null ? null : sp.getString("current_env", null);
        }
        return value;
    }

    public static EnvironmentConfig create(Context context) {
        Bundle metaData = MetaDataReader.readMetaData(context);

        String cachedEnv = readCurrentEnvName(context);

        // The default name comes only from meta-data; validate throws when it is not a supported
        // environment name.
        String defaultEnv = (String) metaData.get("ahenv_default");

        // Each URL is normalized before use; the token and config map for the same environment are
        // loaded right after.
        String qaServiceUrl = (String) metaData.get(qaKey);
        qaServiceUrl = UrlUtils.normalizeServiceUrl(qaServiceUrl);
        String qaToken = EnvironmentConfig.loadToken(context, QA_ENV_NAME);

        String productionServiceUrl = (String) metaData.get(productionKey);
        productionServiceUrl = UrlUtils.normalizeServiceUrl(productionServiceUrl);
        String productionToken = EnvironmentConfig.loadToken(context, PRODUCTION_ENV_NAME);

        String betaServiceUrl = (String) metaData.get(betaKey);
        betaServiceUrl = UrlUtils.normalizeServiceUrl(betaServiceUrl);
        String betaToken = EnvironmentConfig.loadToken(context, BETA_ENV_NAME);

        // A missing URL is still stored under its key as null, so validate reports it as empty
        // rather than as not configured.
        HashMap<String, String> serviceUrls = new HashMap<>();
        serviceUrls.put(QA_ENV_NAME, qaServiceUrl);
        serviceUrls.put(PRODUCTION_ENV_NAME, productionServiceUrl);
        serviceUrls.put(BETA_ENV_NAME, betaServiceUrl);

        HashMap<String, String> tokens = new HashMap<>();
        tokens.put(QA_ENV_NAME, qaToken);
        tokens.put(PRODUCTION_ENV_NAME, productionToken);
        tokens.put(BETA_ENV_NAME, betaToken);

        HashMap<String, Map<String, Object>> configs = new HashMap<>();
        configs.put(QA_ENV_NAME, loadEnvConfig(context, QA_ENV_NAME));
        configs.put(PRODUCTION_ENV_NAME, loadEnvConfig(context, PRODUCTION_ENV_NAME));
        configs.put(BETA_ENV_NAME, loadEnvConfig(context, BETA_ENV_NAME));
        // Validation runs after construction, so an invalid setup throws an Error from create and
        // no instance is returned.
        EnvironmentConfig configuration = new EnvironmentConfig(
                defaultEnv,
                cachedEnv,
                serviceUrls,
                tokens,
                configs);

        // 在配置创建后, 立即检查环境相关的字段, 如果有任何问题直接抛出
        configuration.validate();

        return configuration;
    }


    /**
     * Errors are thrown rather than exceptions, so catch (Exception) blocks do not stop them.
     * Every supported name must be non-empty and map to a non-empty URL; then the default must be
     * supported, and the history name too, if one is stored.
     */
    public final void validate() {
        Set<String> envNames = IKEnvironment.getSupportedEnv();
        for (String envName : envNames) {
            if (TextUtils.isEmpty(envName)) {
                throw new Error("发现存在名称为空或null的环境");
            } else if (!serviceUrls.containsKey(envName)) {
                throw new Error(String.format("未配置 %s 环境的ServiceInfo基地址!!", envName));
            } else if (TextUtils.isEmpty(serviceUrls.get(envName))) {
                throw new Error(String.format("%s环境的ServiceInfo基地址不能配置为空!!", envName));
            }
        }
        if (!envNames.contains(defaultEnv)) {
            throw new Error(String.format("无法识别默认环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", defaultEnv, envNames));
        } else if (historyEnv != null && !envNames.contains(historyEnv)) {
            throw new Error(String.format("无法识别历史环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", historyEnv, envNames));
        }
    }

    /**
     * False when the environment's URL is null or empty.
     */
    public boolean hasServiceUrl(IKEnvironment environment) {
        return !TextUtils.isEmpty(serviceUrlOf(environment));
    }

    /**
     * The volatile field is read once into a local so the check and the return use the same value.
     * Order: cached environment, then the history environment if it resolves, then the default.
     */
    public IKEnvironment currentEnvironment() {
        IKEnvironment cached = currentEnv;
        if (cached != null) {
            return cached;
        }
        IKEnvironment environment = historyEnvironment();
        if (environment != null) {
            return environment;
        }
        return defaultEnvironment();
    }

    /**
     * Null for an environment whose name has no entry in configs.
     */
    public Map<String, Object> currentConfig() {
        String envName = currentEnvironment().getName();
        return configs.get(envName);
    }


    /**
     * May return null when loadToken found no token for the current environment.
     */
    public String currentToken() {
        String envName = currentEnvironment().getName();
        return tokens.get(envName);
    }

    /**
     * Only a null URL throws; supported environments were already checked as non-empty by
     * validate.
     */
    public String currentServiceUrl() {
        String serviceUrl = serviceUrlOf(currentEnvironment());
        if (serviceUrl == null) {
            throw new Error("未能找到当前环境对应的ServiceInfo基地址");
        }
        return serviceUrl;
    }

    public IKEnvironment historyEnvironment() {
        String history = historyEnv;
        return history != null ? IKEnvironment.get(history) : null;
    }

    public String serviceUrlOf(IKEnvironment environment) {
        String envName = environment.getName();
        return serviceUrls.get(envName);
    }

    /**
     * commit writes synchronously, so the preferences are cleared before this method returns.
     */
    @SuppressLint("ApplySharedPref")
    public void resetEnvironment(Context context) {
        // 移除 ahenv_config 的环境配置
        SharedPreferences sharedPreferences = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove("current_env").commit();
        }

        // 移除 ikenv_config 的环境数据
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // deleteSharedPreferences exists from API 24; older versions clear the file's contents
            // instead.
            context.deleteSharedPreferences("ikenv_config");
        } else {
            SharedPreferences spIkEnv = context.getSharedPreferences("ikenv_config", Context.MODE_PRIVATE);
            if (spIkEnv != null) {
                spIkEnv.edit().clear().commit();
            }
        }

        // With historyEnv null and currentEnv set to the default, both this instance and the next
        // launch, whose readCurrentEnvName then finds nothing, fall back to the default.
        this.historyEnv = null;

        this.currentEnv = defaultEnvironment();
    }

    /**
     * Writes only to ahenv_config; since readCurrentEnvName checks that file first, the saved name
     * wins on the next launch. currentEnv is set after the synchronous commit.
     */
    @SuppressLint("ApplySharedPref")
    public void saveEnvironment(IKEnvironment env, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ahenv_config", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString("current_env", env.getName()).commit();
        }
        currentEnv = env;
    }

    public IKEnvironment defaultEnvironment() {
        return IKEnvironment.get(defaultEnv);
    }
}
