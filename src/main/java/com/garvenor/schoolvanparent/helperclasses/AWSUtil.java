/*
 * Uploads a child's picture to an S3 bucket and reports the upload's progress, failure and final
 * public URL back through an InterfaceAWS callback. The S3 client and TransferUtility are created
 * lazily on first use and then cached in static fields, so every later upload shares them.
 * uploadFile gets the shared TransferUtility, starts an upload with public-read access and
 * attaches a listener that turns transfer events into the callback's methods.
 */
package com.garvenor.schoolvanparent.helperclasses;

import android.content.Context;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;

public class AWSUtil
{
    public static String BUCKET_NAME = "uploads.example";
    public static String BUCKET_REGION = "ap-south-1";
    public static String POST_IMAGES_LINK = "https://s3.ap-south-1.amazonaws.com/uploads.example";
    public static String POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    /**
     * Both fields start null and are filled on first request; after that the same instances are
     * returned for the life of the process.
     */
    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;

    public static AmazonS3Client getS3Client(Context ctx)
    {
        // Credentials come from the Cognito identity pool in POOL_ID, and the client's region is
        // then set from BUCKET_REGION.
        if (sS3Client == null)
        {
            sS3Client = new AmazonS3Client(
                    new CognitoCredentialsProvider(
                            POOL_ID, // Identity Pool ID
                            Regions.AP_SOUTH_1 // Region
                    )
            );
            sS3Client.setRegion(Region.getRegion(Regions.fromName(BUCKET_REGION)));
        }
        return sS3Client;
    }

    public static TransferUtility getTransferUtility(Context ctx)
    {
        if (sTransferUtility == null)
        {
            // The application context is passed rather than ctx itself, so the cached utility does
            // not hold on to a short-lived activity.
            sTransferUtility = new TransferUtility(
                    getS3Client(ctx.getApplicationContext()),
                    ctx.getApplicationContext()
            );
        }
        return sTransferUtility;
    }

    public static void uploadFile(final Context ctx, final File file, final InterfaceAWS interfaceAWS, String childid)
    {
        TransferUtility transferUtility = getTransferUtility(ctx);
        transferUtility.getTransfersWithType(TransferType.UPLOAD);

        // The child id becomes the last folder of the upload path, and this same path is reused to
        // build the success URL.
        String UPLOAD_FILE_PATH = "/uploads/childpics/" + childid;
        // The object is stored under the file's own name, so uploading a second file with the same
        // name for the same child reuses that key.
        TransferObserver observer = getTransferUtility(ctx).upload(
                BUCKET_NAME + UPLOAD_FILE_PATH,/* The bucket to upload to */
                file.getName(),/* The key for the uploaded object */
                file, /* The file where the data to upload exists */
                CannedAccessControlList.PublicRead /* access */
        );


        observer.setTransferListener(new TransferListener()
        {

            @Override
            public void onError(int id, Exception e)
            {
                // On failure the user sees an alert dialog shown with ctx, and the caller is then
                // told through onError with the exception text.
                Logger.log("Error during upload: " + e);
                CMethods.showAlertDialogueOK(ctx, "Error", "Error while uploading images, please try again");
                interfaceAWS.onError(e.toString());

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
                // Example: 512 of 2048 bytes gives 25. If bytesTotal is 0, the double division
                // yields NaN or infinity instead of throwing.
                int percentage = (int) (bytesCurrent * 100.0 / bytesTotal);
                Logger.log("onProgressChanged: " + id + ", total: " + bytesTotal + ", current: " + bytesCurrent + ": " + percentage + " %");
                // The int percentage is widened to the float that the callback takes.
                interfaceAWS.onProgress(percentage);
            }

            @Override
            public void onStateChanged(int id, TransferState newState)
            {
                Logger.log("onStateChanged: " + id + ", " + newState);
                // Only COMPLETED triggers onSuccess; every other state, including failure or
                // cancellation, is only logged here.
                if (newState.equals(TransferState.COMPLETED))
                {
                    // Example: childid "42" and file "a.jpg" give POST_IMAGES_LINK +
                    // "/uploads/childpics/42/a.jpg".
                    String uplodedUrl = POST_IMAGES_LINK + UPLOAD_FILE_PATH + "/" + file.getName();
                    interfaceAWS.onSuccess(uplodedUrl);
                }
            }
        });

    }

}
