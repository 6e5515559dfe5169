package net.syrevia.secretdiarylib.listener;

import android.content.ClipDescription;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

/**
 * Drop-target listener. The dragged sticker view must be passed as the drag's local state.
 */
public class DragStickerEventListener implements View.OnDragListener {

    // This is the method that the system calls when it dispatches a drag event to the
    // listener.
    @Override
    public boolean onDrag(View v, DragEvent event) {

        boolean result = false;

        // Defines a variable to store the action type for the incoming event
        final int action = event.getAction();

        // Every handled case except the ignored ones uses this view, so the drag must carry a View
        // as local state.
        View image = (View) event.getLocalState();

        // Handles each of the expected events
        switch(action) {

            case DragEvent.ACTION_DRAG_STARTED:

                // Determines if this View can accept the dragged data
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    // Hides the dragged view while it is being moved
                    image.setVisibility(View.INVISIBLE);

                    // Returning false from STARTED stops further events of this drag reaching this
                    // listener. The other return values are not used by the system.
                    result = true;

                }
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:

                // Ignore the event
                break;

            case DragEvent.ACTION_DROP:

                // Centers the dragged view on the drop point
                image.setX(event.getX() - (image.getWidth() / 2));
                image.setY(event.getY() - (image.getHeight() / 2));
                break;

            case DragEvent.ACTION_DRAG_ENDED:

                // Restores visibility whether or not the drop succeeded.
                image.setVisibility(View.VISIBLE);
                break;

            // An unknown action type was received.
            default:
                Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                break;

        }

        return result;
    }
}
