package kit;

import android.content.Context;

import kit.internal.common.KitMetadata;
import kit.internal.dependency.Dependency;
import kit.internal.dependency.DependsOn;

import java.io.File;
import java.util.Collection;

/**
 * kit
 */
public abstract class Kit<Result> implements Comparable {

    /** Fabric Kit parameters. */
    FabricInfo fabricInfo;

    /** Android app context. */
    Context context;

    /** Init callback. */
    InitCallback<Result> initCallback;

    /** Kit task. */
    KitTask<Result> task = new KitTask<Result>(this);

    KitMetadata metadata;

    public Kit()
    {

    }
    public int compareKits(Kit other) {
        if (this.isDependencyOf(other)) {
            return 1;
        } else if (other.isDependencyOf(this)) {
            return -1;
        } else if (this.hasKitAnnotation() && !other.hasKitAnnotation()) {
            return 1;
        } else if (!this.hasKitAnnotation() && other.hasKitAnnotation()) {
            return -1;
        }
        return 0;
    }

    protected KitMetadata getMetadata() {
        return metadata;
    }

    /**
     * Intialize kit.
     * @param context Android app context
     * @param fabricInfo Fabric parameters
     * @param callback InitCallback callback
     * @param metadata kit metadata
     */
    void init(Context context, FabricInfo fabricInfo, InitCallback<Result> callback, KitMetadata metadata) {
        this.fabricInfo = fabricInfo;
        this.context = new KitContext(context, this.getDirName(), this.getDataDir());
        this.initCallback = callback;
        this.metadata = metadata;
    }

    /**
     * Get app context.
     * @return Android app context
     */
    public Context getContext() {
        return context;
    }
    /**
     * Get the fabric info.
     * @return Fabric info
     */
    public FabricInfo getFabricInfo() {
        return fabricInfo;
    }
    /**
     * Get identifier.
     */
    public abstract String getIdentifier();

    public String getDataDir() {
        return ".Fabric" + File.separator + getDirName();
    }

    public abstract String getDirName();

    boolean hasKitAnnotation() {
        return getClass().getAnnotation(DependsOn.class) != null;
    }

    /** Return result of kit. */
    protected abstract Result doInBackground();

    protected void onResult(Result result) {
        // Default empty
    }
    protected void onCancelled(Result result) {
        // Default empty
    }

    protected boolean shouldRun() {
        return true;
    }
    protected Collection<Dependency> getDependencies() {
        return task.getDependencies();
    }

    /** True if this kit's annotation lists the other kit's class. */
    boolean isDependencyOf(Kit other) {
        DependsOn annotation = this.getClass().getAnnotation(DependsOn.class);

        if (annotation != null) {
            for (Class clazz : annotation.value()) {
                if (clazz.equals(other.getClass())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int compareTo(Object another) {
        return compareKits((Kit) another);
    }


    final void executeTask() {
        task.executeOnExecutor(fabricInfo.getExecutorService(), new Void[]{
                (Void) null
        });
    }

}
