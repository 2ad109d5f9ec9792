/*
 * A confirmation dialog fragment whose buttons are chosen by a bit mask and whose clicks are
 * routed to a ResultListener together with the caller's id and data string. Factory methods pack
 * id, title, HTML-capable text, mask, optional colors and data into the arguments. onCreateDialog
 * builds the AlertDialog from them, onShow applies the colors and onStart rewires the buttons. The
 * result target is the explicitly set listener, then the target fragment, then the hosting
 * activity, and subclasses adjust labels, tag, request code and the builder through protected
 * hooks.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.support.StringUtils;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class YesNoCancelDialog extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Kept in a plain field rather than the arguments, so it does not survive fragment recreation;
     * the target fragment and activity fallbacks still can.
     */
    private ResultListener resultListener = null;

    public static YesNoCancelDialog newInstance(final int id, final String title, final String text, final int buttons,
                                                final String data, final Integer bgColor, final Integer fgColor) {
        final YesNoCancelDialog fragment = new YesNoCancelDialog();
        final Bundle args = new Bundle();

        args.putInt("id", id);
        args.putString("title", title);
        args.putString("text", text);
        args.putInt("buttons", buttons);

        // A null or zero color leaves the key out, and onShow then keeps the theme's default for
        // that part.
        if (bgColor != null && bgColor != 0) {
            args.putInt("bgColor", bgColor);
        }
        if (fgColor != null && fgColor != 0) {
            args.putInt("fgColor", fgColor);
        }

        args.putString("data", data);
        // autoClose is always true here; the button handlers read it to decide whether to close
        // after reporting.
        args.putBoolean("autoClose", true);

        fragment.setArguments(args);
        return fragment;
    }

    public static YesNoCancelDialog newInstanceFromResources(final Context context, final int id, final int title,
                                                             final int text, final int buttons, final String data, final Integer bgColor, final Integer fgColor) {
        return YesNoCancelDialog.newInstance(id, context.getString(title), context.getString(text), buttons, data, bgColor, fgColor);
    }

    /**
     * Passes the fixed mask 3, which onCreateDialog turns into a single positive button labelled
     * by getOkLabelRes, and no data.
     */
    public static YesNoCancelDialog newYesNoInstance(final int id, final String title, final String text, final Integer bgColor, final Integer fgColor) {
        return YesNoCancelDialog.newInstance(id, title, text, 3, null, bgColor, fgColor);
    }

    public static YesNoCancelDialog newYesNoInstanceFromResources(final Context context, final int id, final int title,
                                                                  final int text, final Integer bgColor, final Integer fgColor) {
        return YesNoCancelDialog.newInstance(id, context.getString(title), context.getString(text),
                3, null, bgColor, fgColor);
    }

    public void setResultListener(final ResultListener listener) {
        resultListener = listener;
    }

    public void showFrom(final BaseActivity context) {
        show(context.getSupportFragmentManager(), getDialogTag());
    }

    public void showFromFragment(final BaseFragment fragment) {
        // Links the dialog to the fragment so clicks can fall back to it as the result target when
        // no listener was set.
        setTargetFragment(fragment, getRequestCode());
        show(fragment.getParentFragmentManager(), getDialogTag());
    }

    /**
     * configureBuilderStart runs before message, title and buttons are set and this hook runs
     * after them, so it can override them.
     */
    protected void configureBuilderEnd(Bundle savedInstanceState, final AlertDialog.Builder builder) {
    }

    protected void configureBuilderStart(Bundle savedInstanceState, final AlertDialog.Builder builder) {
    }

    protected int getCancelLabelRes() {
        return R.string.cancel;
    }

    /**
     * Both show variants use this tag, so two instances shown with the default share the same tag.
     */
    protected String getDialogTag() {
        return "dialog";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        configureBuilderStart(savedInstanceState, builder);

        // Text passes through StringUtils.fromHtmlText, and cancelling is turned off both on the
        // builder and, below, on the fragment.
        builder.setMessage(StringUtils.fromHtmlText(getArguments().getString("text")))
                .setTitle(getArguments().getString("title"))
                .setCancelable(false);

        // Button flags: 1 positive, 2 together with 1 selects the OK label, 4 "no", 8 cancel
        final int buttons = getArguments().getInt("buttons");

        if ((buttons & 1) == 1) {
            // With mask 1 the positive button reads Yes, with mask 3 it reads OK; bit 2 alone adds
            // no button.
            builder.setPositiveButton((buttons & 3) == 3
                    ? getOkLabelRes() : getYesLabelRes(), null);
        }

        // With cancel also present the "no" button moves to the neutral slot, leaving the negative
        // slot for cancel; mask 13 shows Yes, No as neutral and Cancel as negative.
        if ((buttons & 4) == 4) {
            if ((buttons & 8) == 8) {
                builder.setNeutralButton(getNoLabelRes(), null);
            }
            else {
                builder.setNegativeButton(getNoLabelRes(), null);
            }
        }

        if ((buttons & 8) == 8) {
            builder.setNegativeButton(getCancelLabelRes(), null);
        }

        configureBuilderEnd(savedInstanceState, builder);
        setCancelable(false);

        final Dialog dialog = builder.create();
        // Colors need the shown window and its title and message views, so they are applied in the
        // show callback rather than here.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        final Bundle bundle = getArguments();
        Window dialogWindow = null;
        // getInt returns 0 for a missing key, but this value is only used when fgColor is present.
        final int foregroundColor = bundle.getInt("fgColor");

        if (bundle.containsKey("bgColor")) {
            dialogWindow = ((AlertDialog) dialog).getWindow();

            final int backgroundColor = bundle.getInt("bgColor");
            dialogWindow.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }

        if (bundle.containsKey("fgColor")) {
            if (dialogWindow == null) {
                dialogWindow = ((AlertDialog) dialog).getWindow();
            }

            // Either view may be missing from the window, so each is checked before it is colored.
            final TextView dialogTitleView = dialogWindow.findViewById(android.R.id.title);

            if (dialogTitleView != null) {
                dialogTitleView.setTextColor(foregroundColor);
            }

            final TextView dialogMessageView = dialogWindow.findViewById(android.R.id.message);

            if (dialogMessageView != null) {
                dialogMessageView.setTextColor(foregroundColor);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, which super.onStart does, so handlers are
        // attached here; getDialog can be null when the fragment is not shown as a dialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        final int buttons = getArguments().getInt("buttons");

        //Prevent dismissing the dialog because of button click
        if (dialog != null) {
            if ((buttons & 1) == 1) {
                // Setting the listener on the button itself replaces AlertDialog's own handler,
                // which would close the dialog after every click; closing now depends on
                // autoClose.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ResultListener target = resultListener;

                        // Result target lookup: explicit listener first, then the target fragment
                        // if it implements ResultListener, then the activity; with none, only the
                        // hook runs.
                        if (target == null && getTargetFragment() != null && getTargetFragment() instanceof ResultListener) {
                            target = (ResultListener) getTargetFragment();
                        }
                        if (target == null && getActivity() instanceof ResultListener) {
                            target = (ResultListener) getActivity();
                        }
                        if (target != null) {
                            // The target is told first, then the subclass hook runs, then the
                            // dialog is cancelled if autoClose is set.
                            target.onPositive(getArguments().getInt("id"), getArguments().getString("data"));
                        }

                        onPositiveClicked();

                        if (getArguments().getBoolean("autoClose")) {
                            dialog.cancel();
                        }
                    }
                });
            }
            if ((buttons & 4) == 4) {
                if ((buttons & 8) == 8) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ResultListener target = resultListener;

                            if (target == null && getTargetFragment() != null && getTargetFragment() instanceof ResultListener) {
                                target = (ResultListener) getTargetFragment();
                            }
                            if (target == null && getActivity() instanceof ResultListener) {
                                target = (ResultListener) getActivity();
                            }
                            if (target != null) {
                                // The neutral "no" button reports through onNegativeOrNeutral but
                                // calls the onNeutralClicked hook.
                                target.onNegativeOrNeutral(getArguments().getInt("id"), getArguments().getString("data"));
                            }

                            onNeutralClicked();

                            if (getArguments().getBoolean("autoClose")) {
                                dialog.cancel();
                            }
                        }
                    });
                }
                else {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ResultListener target = resultListener;

                            if (target == null && getTargetFragment() != null && getTargetFragment() instanceof ResultListener) {
                                target = (ResultListener) getTargetFragment();
                            }
                            if (target == null && getActivity() instanceof ResultListener) {
                                target = (ResultListener) getActivity();
                            }
                            if (target != null) {
                                // Without cancel the "no" button is negative; it still reports
                                // onNegativeOrNeutral but calls onNegativeClicked.
                                target.onNegativeOrNeutral(getArguments().getInt("id"), getArguments().getString("data"));
                            }

                            onNegativeClicked();

                            if (getArguments().getBoolean("autoClose")) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
            if ((buttons & 8) == 8) {
                // When bit 8 is set the negative button is cancel, and only this handler calls
                // onNegative; onNegativeClicked runs for both cancel and a negative "no".
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ResultListener target = resultListener;

                        if (target == null && getTargetFragment() != null && getTargetFragment() instanceof ResultListener) {
                            target = (ResultListener) getTargetFragment();
                        }
                        if (target == null && getActivity() instanceof ResultListener) {
                            target = (ResultListener) getActivity();
                        }
                        if (target != null) {
                            target.onNegative(getArguments().getInt("id"), getArguments().getString("data"));
                        }

                        onNegativeClicked();

                        if (getArguments().getBoolean("autoClose")) {
                            dialog.cancel();
                        }
                    }
                });
            }
        }
    }

    /**
     * Request code passed to setTargetFragment in showFromFragment.
     */
    protected int getRequestCode() {
        return 29;
    }

    protected int getNoLabelRes() {
        return R.string.no;
    }

    protected int getOkLabelRes() {
        return R.string.ok;
    }

    protected int getYesLabelRes() {
        return R.string.yes;
    }

    /**
     * Subclass hooks, run after the result target has been notified and before any auto close.
     */
    protected void onNegativeClicked() {
    }

    protected void onNeutralClicked() {
    }

    protected void onPositiveClicked() {
    }

    /**
     * onNegative is called only for cancel and onNegativeOrNeutral only for "no", so an
     * implementer that wants either refusal must handle both.
     */
    public interface ResultListener {

        void onPositive(int id, String data);

        void onNegative(int id, String data);

        void onNegativeOrNeutral(int id, String data);
    }

}
