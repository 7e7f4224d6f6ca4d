/*
 * Covers the sales memo upload for a brand account. A check-in scan with a brand campaign opens
 * the memo screen straight away, while a brand redeem first shows a result with an upload button
 * that opens it. The first test types the amount twice, answers the camera request by writing a
 * JPEG to the cache path, submits, and checks the fields in the stub's recorded upload. The second
 * test checks the extras handed to the memo screen.
 */
package com.obravex.checkout.scanner;

import static com.obravex.checkout.scanner.CaptureActivityTest.openScanner;
import static com.obravex.checkout.scanner.CaptureActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.activity.NikeRedemptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class BrandMemoTest extends AppTest {

    @Test
    public void brandCheckInUploadsSalesMemo() throws Exception {
        CaptureActivity scanner = openScanner("M-COFFEE", "*C-BRAND", "brand01", "secret03", "PIN_CODE_PLACEHOLDER");
        type(scanner, "COF-0008");
        // With this campaign the scan leads to the memo screen, so the test waits for a started
        // activity rather than for a status text.
        waitFor("sales memo screen", () -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent memo = nextStarted(scanner);
        assertEquals(NikeRedemptionActivity.class.getName(), memo.getComponent().getClassName());

        NikeRedemptionActivity activity = Robolectric.buildActivity(NikeRedemptionActivity.class, memo).setup().get();
        ((TextView) activity.findViewById(R.id.edtAmount)).setText("12.50");
        ((TextView) activity.findViewById(R.id.edtAmountConfirm)).setText("12.5");
        activity.findViewById(R.id.layoutUpload).performClick();
        // the camera app (a stand-in): writes the photo where it was asked to, then returns
        Intent capture = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // The directory and file name must match the path the screen asked the camera to write to,
        // because the result below carries no data intent and the file is all the screen gets.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "tmp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data is what a camera app returns after saving to the requested
        // output.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        activity.findViewById(R.id.btnNikeRedemption).performClick();

        String uploaded = activity.getString(R.string.nike_redemption_upload_success);
        // Every shown dialog is checked for a result view holding the success text, so other
        // dialogs left open do not block the match.
        waitFor("upload result", () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.tvUploadResult) != null
                && uploaded.equals(((TextView) dialog.findViewById(R.id.tvUploadResult)).getText().toString())));
        // Index 0 is used because this test makes one upload; its fields are the typed amount, the
        // scanned code as member id, that pass's id and the logged-in account as checkout id.
        Map<String, String> upload = stub.brandUploads.get(0);
        assertEquals("12.50", upload.get("price"));
        assertEquals("COF-0008", upload.get("memberId"));
        assertEquals("S-0008", upload.get("passId"));
        assertEquals("brand01", upload.get("checkoutID"));
    }

    @Test
    public void brandRedeemOffersSalesMemoUpload() throws Exception {
        CaptureActivity scanner = openScanner("M-CARD", "*C-CARD-GIFT", "brand01", "secret03", "PIN_CODE_PLACEHOLDER");
        type(scanner, "STP-0001");
        assertEquals(scanner.getString(R.string.redeemedSuccessfully), CaptureActivityTest.waitForStatus(scanner));
        assertEquals(android.view.View.VISIBLE, scanner.findViewById(R.id.uploadSalesMemoBtn).getVisibility());
        scanner.findViewById(R.id.uploadSalesMemoBtn).performClick();
        Intent memo = nextStarted(scanner);
        assertEquals(NikeRedemptionActivity.class.getName(), memo.getComponent().getClassName());
        // The typed code is STP-0001, yet the memo screen receives MEM-1001 and S-1001, so these
        // extras come from the redeemed pass's data and not from the scanned text.
        assertEquals("MEM-1001", memo.getStringExtra("barcode"));
        assertEquals("S-1001", memo.getStringExtra("passId"));
        waitFor("records", () -> CaptureActivityTest.recordCount() == 1);
    }
}
