package android.support.v4.app;

import android.os.Build;
import android.support.annotation.RestrictTo;

import com.syleza.sdk.SdkUtils;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public abstract class AiquaJobIntentService extends JobIntentService {


    String logTag = "AiquaJobIntentService";

    /**
     * Dequeue some work.
     */
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        }catch (SecurityException e){
            SdkUtils.logException(e,logTag,"dequeue work security exception");
            // Returning null tells JobIntentService there is no more queued work, so a
            // SecurityException ends this processing pass instead of crashing the service.
            return null;
        }
    }


    // On API 26+ the job engine is replaced with AiquaJobServiceEngineImpl; below that no job engine is used.
    @Override
    public void onCreate() {
        // This call runs first because the superclass onCreate assigns mJobImpl, and the lines
        // below then overwrite it.
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            super.mJobImpl = new AiquaJobServiceEngineImpl(this);
        else
            super.mJobImpl = null;
    }
}
