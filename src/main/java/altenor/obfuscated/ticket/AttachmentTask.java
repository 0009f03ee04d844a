/*
 * Uploads an image attachment to a ticket's attachments endpoint. The image comes either from a
 * content Uri for a new attachment or from the stored bytes of an earlier attachment event for a
 * retry. On both paths an event row is saved with status 0 and the image bytes, the upload is
 * keyed by that row id, and a Job 10 s later calls markEventFailed on the row. execute simply
 * delegates to send.
 */
package altenor.obfuscated.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.teldevo.support.Support;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.async.Job;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentTask extends CallbackTask {
	private final EventStore store;
	private Context context;
	private final String ticketId;
	private final Uri uri;
	Event event;

	public AttachmentTask(Context context, Uri uri, String ticketId) {
		this.context = context;
		this.ticketId = ticketId;
		this.store = new EventStore(context);
		this.uri = uri;
	}

	/**
	 * Retries the upload of a stored attachment event; the kit's context is used.
	 */
	public AttachmentTask(Event event, String ticket_id) {
		this.uri = null;
		this.ticketId = ticket_id;
		this.context = Support.getContext();
		this.store = new EventStore(context);
		this.event = event;
	}

	@Override
	public Object execute() throws IOException, JSONException {
		return send();
	}

	/**
	 * Returns false when there is no ticket id, no source (or no stored image to retry), or the
	 * local save returns -1; otherwise
	 * returns whether the server gave a result.
	 */
	public Boolean send() throws IOException, JSONException {
        if (this.ticketId == null){
            return false;
        }

        if (this.uri == null){
            if (this.event == null){
                return false;
            }
            // The stored bytes are looked up by the old event id; the old row is then passed to
            // takeEvent and the event is saved again, so it gets a new row id.
            byte[] imageResource = this.store.getLocalImage(this.event.getId());
            if (imageResource == null) {
                return false;
            }
            this.store.takeEvent(this.event.getId());
            //把byte[]转为Bitmap
            Bitmap image = BitmapFactory.decodeByteArray(imageResource, 0, imageResource.length);
            long id = this.store.saveEvent(this.event.getJson(), 0, imageResource);
            if (id == -1) {
                return false;
            }
            // For example, ticket id 42 gives /api/tickets/42/attachments.
            String url = "/api/tickets/:id/attachments".replaceAll(":id", this.ticketId);
            Map<String, Bitmap> files = new HashMap<>();
            // The file part is named by the new row id as a string.
            files.put(String.valueOf(id), image);
            JSONObject result = WebApiClient.getInstance().uploadImages(url, files, "file");
            Job.of(() -> store.markEventFailed(id)).setDelay(10000).start();
            return result != null;
        }

		JSONObject json = new JSONObject();
		// Both thumb_url and url hold the local Uri string until the server replies.
		json.put("type", "attachment")
				.put("ticket_id", ticketId)
				.put("timestamp", DeviceInfo.getCurrentTimeSeconds())
				.put("thumb_url", uri.toString())
				.put("url", uri.toString());
		
		final Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 50; these bytes are stored with
		// the event while the upload sends the Uri.
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
		byte[] imageResource = stream.toByteArray();
		bitmap.recycle();
		final long id = store.saveEvent(json, 0, imageResource);

		if (id == -1) {
			return false;
		}
		
		final String url = "/api/tickets/:id/attachments".replaceAll(":id", this.ticketId);
        Map<String, Uri> files = new HashMap<>();
		files.put(String.valueOf(id), uri);
		JSONObject result = WebApiClient.getInstance().uploadFilesField(url, null, files, "file");
		
		Job.of(new Runnable() {
			@Override
			public void run() {
				store.markEventFailed(id);
			}
		}).setDelay(10000).start();
		
		return result != null;
	}

}
