/*
 * Keeps a session id for the app and replaces it when the app returns to the foreground after at
 * least SESSION_TIMEOUT_MS in the background. init must run first to supply the application
 * context and the id generator. ensureStarted then creates an id if none is stored and hooks the
 * activity resume and pause callbacks. Each resume adds an entry to resumedActivities, and each
 * pause removes it and records the time in lastHideTimestamp, so an empty list on resume means no
 * activity was in front.
 */
package app.util5;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavatro.cyvozo.base.utils.io.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager
{
    /**
     * 在Activity的生命周期变化时,如果已暂停的时间超过这个数字,将创建一个新的sessionId
     */
    public static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);
    public static final PreferenceStore<String> sessionId = PreferenceStore.ofString(
            "track.session.manager.SESSION_ID",
            "");
    public static final PreferenceStore<Long> lastHideTimestamp = PreferenceStore.ofLong(
            "track.session.manager.LAST_HIDE_TIMESTAMP",
            0);
    /**
     * Makes ensureStarted run its setup once; it stays set even when no context was available to
     * register callbacks.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds one describeActivity entry for each activity that is currently resumed, updated by the
     * lifecycle callbacks.
     */
    public static final List<String> resumedActivities = new ArrayList<>();
    public static volatile SessionIdGenerator sessionIdGenerator = null;
    public static Context appContext;
    
    /**
     * 生成sessionId
     *
     * @return 唯一的sessionId
     */
    public static String generateSessionId()
    {
        // The generator is read once into a local, so the null check and the call use the same
        // instance. Throws IllegalStateException when init has not supplied one.
        SessionIdGenerator generator = sessionIdGenerator;
        if(generator == null)
        {
            throw new IllegalStateException("没有sessionGenerator");
        }
        return generator.generate();
    }
    
    /**
     * 获取sessionId
     *
     * @return sessionId
     */
    public static String getSessionId()
    {
        ensureStarted();
        return sessionId.get();
    }
    
    public static void ensureStarted()
    {
        // compareAndSet lets only the first caller through; later or concurrent callers return at
        // once, even before the first caller has finished.
        if(!started.compareAndSet(false, true))
        {
            return;
        }
        String sessionId0 = sessionId.get();
        if(TextUtils.isEmpty(sessionId0))
        {
            sessionId.set(generateSessionId());
        }
        // The cast to Application relies on init storing getApplicationContext(). Without init, no
        // callbacks are registered and the session is never renewed.
        Context appContext0 = appContext;
        if(appContext0 != null)
        {
            ((Application) appContext0).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks()
                    {
                        @Override
                        public void onActivityCreated(Activity activity,
                                                      Bundle savedInstanceState0)
                        {
                        }
                        
                        @Override
                        public void onActivityStarted(Activity activity)
                        {
                        }
                        
                        @Override
                        public void onActivityResumed(Activity activity)
                        {
                            onActivityResumed2(activity);
                        }
                        
                        @Override
                        public void onActivityPaused(Activity activity)
                        {
                            onActivityPaused2(activity);
                        }
                        
                        @Override
                        public void onActivityStopped(Activity activity)
                        {
                        }
                        
                        @Override
                        public void onActivitySaveInstanceState(Activity activity,
                                                                Bundle outState)
                        {
                        }
                        
                        @Override
                        public void onActivityDestroyed(Activity activity)
                        {
                        }
                    });
        }
    }
    
    public static void onActivityPaused2(Object activity)
    {
        resumedActivities.remove(describeActivity(activity));
        {
            long now = System.currentTimeMillis();
            lastHideTimestamp.set(now);
        }
    }
    
    public static void onActivityResumed2(Object activity)
    {
        List<String> activities = resumedActivities;
        // The check is taken before adding, so it reflects the state before this resume.
        boolean noPreviousActiveActivity = activities.isEmpty();
        activities.add(describeActivity(activity));
        // Only coming back from the background can start a new session
        if(noPreviousActiveActivity)
        {
            long now = System.currentTimeMillis();
            // Example: a pause at 10000 ms and a resume at 40000 ms give 30000, below 60000, so
            // the id is kept; a resume at 80000 ms renews it. If no pause was ever stored, the
            // value is 0, so the first such resume renews the id.
            boolean sessionIsTimeOut = now - lastHideTimestamp.get() >= SESSION_TIMEOUT_MS;
            if(sessionIsTimeOut)
            {
                sessionId.set(generateSessionId());
            }
        }
    }
    
    public static void init(Context appContext, SessionIdGenerator sessionIdGenerator)
    {
        SessionManager.appContext = appContext.getApplicationContext();
        SessionManager.sessionIdGenerator = sessionIdGenerator;
    }
    
    public static String describeActivity(Object activity)
    {
        // The class name plus the identity hash tells apart two instances of the same class, so a
        // pause removes the entry that its own resume added.
        return activity.getClass().getCanonicalName() + "@" + System.identityHashCode(activity);
    }
    
    public interface SessionIdGenerator
    {
        /**
         * 生成唯一的session
         *
         * @return 唯一的session
         */
        String generate();
    }
}
