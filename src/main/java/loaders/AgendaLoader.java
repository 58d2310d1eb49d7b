/*
 * Adds nothing to AsyncTaskLoader. Subclasses must still implement loadInBackground, which
 * AsyncTaskLoader runs on a background thread.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * The base of the app's loaders, which do their work off the main thread.
 */
public abstract class AgendaLoader<T> extends AsyncTaskLoader<T> {

    public AgendaLoader(Context context) {
        super(context);
    }
}
