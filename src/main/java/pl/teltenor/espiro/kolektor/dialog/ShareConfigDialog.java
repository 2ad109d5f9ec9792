/*
 * Shows the app settings as a QR code prefixed with "config:" so they can be scanned elsewhere.
 * The isSecure flag is passed to the settings' JSON export and, when false, also reveals an info
 * text above the code. Closing through the button dismisses the dialog and recycles the bitmap; if
 * no QR bitmap can be produced nothing is shown.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.BarcodeGenerator;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

public class ShareConfigDialog {

	public static void showConfigQrDialog(final Context context, final boolean isSecure) {
        final Bitmap bitmap = BarcodeGenerator.generateQrCode("config:" 
        		+ EspiroApplication.getInstance().getSettings().toJsonString(isSecure));

        if (bitmap == null) {
            return;
        }

        final View dialogView = View.inflate(context, R.layout.dialog_imege, null);
        final TextView infoTopView = dialogView.findViewById(R.id.info_top);
        final ImageView imageView = dialogView.findViewById(R.id.image);

        // info_top is made visible only here, so the secure variant keeps whatever visibility the
        // layout gives it.
        if (!isSecure) {
        	infoTopView.setVisibility(View.VISIBLE);
        	infoTopView.setText(R.string.settings_share_info);
        }
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.settings_share_title);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                bitmap.recycle();
            }
        });

        final AlertDialog qrDialog = builder.create();
        qrDialog.setView(dialogView);
        qrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qrDialog.show();

        imageView.setImageBitmap(bitmap);
	}

}
