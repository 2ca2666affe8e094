/*
 * Bare AsyncQueryHandler that runs provider operations asynchronously; it overrides no completion
 * callbacks.
 */
package hu.am2.today.async;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

public class TaskQueryHandler extends AsyncQueryHandler {

    public TaskQueryHandler(ContentResolver cr) {
        super(cr);
    }

}
