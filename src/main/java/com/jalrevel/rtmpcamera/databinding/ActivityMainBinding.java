/*
 * Binds the main layout's views to typed final fields so callers reach each control without
 * repeated lookups. Either inflate overload builds the view tree from R.layout.activity_main and
 * passes its root to bind. bind looks up every required child by id in a fixed order and builds
 * the binding only when all twenty-five are found. If any lookup returns null, bind throws a
 * NullPointerException naming the first missing id. After construction an instance holds only
 * these references and creates or changes no views itself.
 */
package com.jalrevel.rtmpcamera.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrevel.rtmpcamera.R;

/**
 * Instances come only from bind (directly or through inflate), so every public field is non-null
 * and never reassigned for the life of the binding.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept as the typed FrameLayout that bind casts its argument to, and returned unchanged by
     * getRoot.
     */
    private final FrameLayout rootView;

    public final TextView assignmentInfoText;

    public final SurfaceView cameraPreview;

    public final TextView commentaryStatusText;

    public final LinearLayout controlPanel;

    public final MaterialButton copyLiveLinkButton;

    /**
     * Typed ImageButton, unlike the other buttons, which are MaterialButton; the cast in bind must
     * match the class used in the layout or bind throws ClassCastException.
     */
    public final ImageButton liveButton;

    /**
     * A Space draws nothing, yet bind still requires it, so removing it from the layout makes
     * every bind fail with the missing-view exception.
     */
    public final Space liveButtonSlot;

    public final TextView musicGuardStatusText;

    public final MaterialButton overlayToggleButton;

    public final TextInputEditText overlayUrlInput;

    public final TextInputLayout overlayUrlLayout;

    /**
     * Looked up as an AutoCompleteTextView, not a TextInputEditText; changing its class in the
     * layout needs the same change to this field and the cast in bind.
     */
    public final AutoCompleteTextView qualityInput;

    public final MaterialButton settingsButton;

    public final TextView statusText;

    public final MaterialButton streamButton;

    public final MaterialButton switchCameraButton;

    /**
     * Has the same FrameLayout type as rootView but is a separate child found by R.id.uiChrome,
     * not the root itself.
     */
    public final FrameLayout uiChrome;

    public final TextView uiHintText;

    public final TextView uploadStatsText;

    /**
     * url2Input, url3Input, urlInput and overlayUrlInput share one type, as do their four
     * TextInputLayout fields, so the compiler cannot catch a swap among them in the constructor's
     * argument list.
     */
    public final TextInputEditText url2Input;

    public final TextInputLayout url2Layout;

    public final TextInputEditText url3Input;

    public final TextInputLayout url3Layout;

    public final TextInputEditText urlInput;

    public final TextInputLayout urlLayout;

    /**
     * Private, so bind is the only caller; the parameter order must match the argument order at
     * the single call in bind, because many parameters share a type and a swap would compile yet
     * wire the wrong view.
     */
    private ActivityMainBinding(FrameLayout rootView, TextView assignmentInfoText, SurfaceView cameraPreview,
            TextView commentaryStatusText, LinearLayout controlPanel, MaterialButton copyLiveLinkButton,
            ImageButton liveButton, Space liveButtonSlot, TextView musicGuardStatusText,
            MaterialButton overlayToggleButton, TextInputEditText overlayUrlInput, TextInputLayout overlayUrlLayout,
            AutoCompleteTextView qualityInput, MaterialButton settingsButton, TextView statusText,
            MaterialButton streamButton, MaterialButton switchCameraButton, FrameLayout uiChrome, TextView uiHintText,
            TextView uploadStatsText, TextInputEditText url2Input, TextInputLayout url2Layout,
            TextInputEditText url3Input, TextInputLayout url3Layout, TextInputEditText urlInput,
            TextInputLayout urlLayout) {
        this.rootView = rootView;
        this.assignmentInfoText = assignmentInfoText;
        this.cameraPreview = cameraPreview;
        this.commentaryStatusText = commentaryStatusText;
        this.controlPanel = controlPanel;
        this.copyLiveLinkButton = copyLiveLinkButton;
        this.liveButton = liveButton;
        this.liveButtonSlot = liveButtonSlot;
        this.musicGuardStatusText = musicGuardStatusText;
        this.overlayToggleButton = overlayToggleButton;
        this.overlayUrlInput = overlayUrlInput;
        this.overlayUrlLayout = overlayUrlLayout;
        this.qualityInput = qualityInput;
        this.settingsButton = settingsButton;
        this.statusText = statusText;
        this.streamButton = streamButton;
        this.switchCameraButton = switchCameraButton;
        this.uiChrome = uiChrome;
        this.uiHintText = uiHintText;
        this.uploadStatsText = uploadStatsText;
        this.url2Input = url2Input;
        this.url2Layout = url2Layout;
        this.url3Input = url3Input;
        this.url3Layout = url3Layout;
        this.urlInput = urlInput;
        this.urlLayout = urlLayout;
    }

    /**
     * Returns the same FrameLayout that bind received, which is the view a caller attaches, for
     * example with Activity.setContentView.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and false, so the inflated root gets no layout params from a
     * container and is not attached; the caller must add getRoot() to the hierarchy itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent is used by the inflater to build the root's layout params; if
     * attachToParent is true the parent must be non-null, or parent.addView throws
     * NullPointerException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // False is always passed here even when attaching, so the inflater returns the layout's
        // own root rather than the parent, which bind needs as its starting view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Attaching happens only after inflation, and before bind runs, so a bind failure
            // still leaves the root added to the parent.
            parent.addView(root);
        }
        // The returned binding wraps the new root; any missing id surfaces here as the exception
        // from bind.
        return bind(root);
    }

    /**
     * Requires a non-null FrameLayout root holding all twenty-five ids; lookups run in the same
     * order as the fields, each only after the previous one succeeded, and the first null result
     * skips the rest and falls through to the throw at the end.
     */
    public static ActivityMainBinding bind(View rootView) {
        // viewId is reassigned before every lookup so that on failure it holds exactly the id that
        // returned null. For example, if assignmentInfoText and cameraPreview are found but
        // commentaryStatusText is not, viewId is R.id.commentaryStatusText when control reaches
        // the throw, and the later ids are never checked.
        int viewId = R.id.assignmentInfoText;
        // The cast applies only to a found view; a view whose class differs from the expected type
        // throws ClassCastException here instead of the missing-view exception.
        TextView assignmentInfoText = ViewBindings.findChildViewById(rootView, viewId);
        if (assignmentInfoText != null) {
            viewId = R.id.cameraPreview;
            SurfaceView cameraPreview = ViewBindings.findChildViewById(rootView, viewId);
            if (cameraPreview != null) {
                viewId = R.id.commentaryStatusText;
                TextView commentaryStatusText = ViewBindings.findChildViewById(rootView, viewId);
                if (commentaryStatusText != null) {
                    viewId = R.id.controlPanel;
                    LinearLayout controlPanel = ViewBindings.findChildViewById(rootView, viewId);
                    if (controlPanel != null) {
                        viewId = R.id.copyLiveLinkButton;
                        MaterialButton copyLiveLinkButton = ViewBindings.findChildViewById(rootView,
                                viewId);
                        if (copyLiveLinkButton != null) {
                            viewId = R.id.liveButton;
                            ImageButton liveButton = ViewBindings.findChildViewById(rootView, viewId);
                            if (liveButton != null) {
                                viewId = R.id.liveButtonSlot;
                                // Space is matched by id like any view, so it needs an id in the
                                // layout even though it only reserves room.
                                Space liveButtonSlot = ViewBindings.findChildViewById(rootView, viewId);
                                if (liveButtonSlot != null) {
                                    viewId = R.id.musicGuardStatusText;
                                    TextView musicGuardStatusText = ViewBindings.findChildViewById(rootView,
                                            viewId);
                                    if (musicGuardStatusText != null) {
                                        viewId = R.id.overlayToggleButton;
                                        MaterialButton overlayToggleButton = ViewBindings.findChildViewById(rootView,
                                                viewId);
                                        if (overlayToggleButton != null) {
                                            viewId = R.id.overlayUrlInput;
                                            TextInputEditText overlayUrlInput = ViewBindings.findChildViewById(rootView,
                                                    viewId);
                                            if (overlayUrlInput != null) {
                                                viewId = R.id.overlayUrlLayout;
                                                TextInputLayout overlayUrlLayout = ViewBindings.findChildViewById(rootView,
                                                        viewId);
                                                if (overlayUrlLayout != null) {
                                                    // A null here means the quality control is absent;
                                                    // the earlier eleven views found so far are
                                                    // discarded and the binding is not built.
                                                    viewId = R.id.qualityInput;
                                                    AutoCompleteTextView qualityInput = ViewBindings.findChildViewById(rootView,
                                                            viewId);
                                                    if (qualityInput != null) {
                                                        viewId = R.id.settingsButton;
                                                        MaterialButton settingsButton = ViewBindings.findChildViewById(rootView,
                                                                viewId);
                                                        if (settingsButton != null) {
                                                            viewId = R.id.statusText;
                                                            TextView statusText = ViewBindings.findChildViewById(rootView,
                                                                    viewId);
                                                            if (statusText != null) {
                                                                viewId = R.id.streamButton;
                                                                MaterialButton streamButton = ViewBindings.findChildViewById(rootView,
                                                                        viewId);
                                                                if (streamButton != null) {
                                                                    viewId = R.id.switchCameraButton;
                                                                    MaterialButton switchCameraButton = ViewBindings.findChildViewById(rootView,
                                                                            viewId);
                                                                    if (switchCameraButton != null) {
                                                                        // The lookup runs under rootView, so the root itself
                                                                        // is not what this id is expected to return;
                                                                        // uiChrome and rootView are separate views.
                                                                        viewId = R.id.uiChrome;
                                                                        FrameLayout uiChrome = ViewBindings.findChildViewById(rootView,
                                                                                viewId);
                                                                        if (uiChrome != null) {
                                                                            viewId = R.id.uiHintText;
                                                                            TextView uiHintText = ViewBindings.findChildViewById(rootView,
                                                                                    viewId);
                                                                            if (uiHintText != null) {
                                                                                viewId = R.id.uploadStatsText;
                                                                                TextView uploadStatsText = ViewBindings.findChildViewById(rootView,
                                                                                        viewId);
                                                                                if (uploadStatsText != null) {
                                                                                    viewId = R.id.url2Input;
                                                                                    TextInputEditText url2Input = ViewBindings.findChildViewById(rootView,
                                                                                            viewId);
                                                                                    if (url2Input != null) {
                                                                                        viewId = R.id.url2Layout;
                                                                                        TextInputLayout url2Layout = ViewBindings.findChildViewById(rootView,
                                                                                                viewId);
                                                                                        if (url2Layout != null) {
                                                                                            viewId = R.id.url3Input;
                                                                                            TextInputEditText url3Input = ViewBindings.findChildViewById(rootView,
                                                                                                    viewId);
                                                                                            if (url3Input != null) {
                                                                                                viewId = R.id.url3Layout;
                                                                                                TextInputLayout url3Layout = ViewBindings.findChildViewById(rootView,
                                                                                                        viewId);
                                                                                                // The last three lookups use the same pattern; the
                                                                                                // urlInput and urlLayout lookups come after url2 and
                                                                                                // url3 because the ids are checked in name order,
                                                                                                // matching the fields.
                                                                                                if (url3Layout != null) {
                                                                                                viewId = R.id.urlInput;
                                                                                                TextInputEditText urlInput = ViewBindings.findChildViewById(rootView,
                                                                                                        viewId);
                                                                                                if (urlInput != null) {
                                                                                                viewId = R.id.urlLayout;
                                                                                                TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView,
                                                                                                        viewId);
                                                                                                if (urlLayout != null) {
                                                                                                // rootView is cast to FrameLayout only after every
                                                                                                // child is found, so a root of another class fails
                                                                                                // with ClassCastException here rather than earlier,
                                                                                                // and only when all ids exist.
                                                                                                return new ActivityMainBinding((FrameLayout) rootView,
                                                                                                        assignmentInfoText, cameraPreview,
                                                                                                        commentaryStatusText, controlPanel,
                                                                                                        copyLiveLinkButton, liveButton,
                                                                                                        liveButtonSlot, musicGuardStatusText,
                                                                                                        overlayToggleButton, overlayUrlInput,
                                                                                                        overlayUrlLayout, qualityInput,
                                                                                                        settingsButton, statusText,
                                                                                                        streamButton, switchCameraButton,
                                                                                                        uiChrome, uiHintText, uploadStatsText,
                                                                                                        url2Input, url2Layout, url3Input,
                                                                                                        url3Layout, urlInput, urlLayout);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null, since the success path returns above;
        // getResourceName turns the numeric id into its package:type/entry name so the message is
        // readable, and it would itself throw if the id were unknown to the root's resources.
        String missingId = rootView.getResources().getResourceName(viewId);
        // The failure is reported as an unchecked NullPointerException, so callers of bind and
        // inflate get no checked exception to handle and must catch it themselves if a partial
        // layout is possible.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
