/*
 * Sends a local image file as a multipart POST to a fixed profile-update path with token auth,
 * expecting a JSON result whose data is a string-to-string map. generateReq reads the file path
 * from the image param and keeps the File in tempFile.
 */
package com.brareno.core.internal.request;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.JsonResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.org.apache.http.entity.mime.FormBodyPart;
import com.brareno.org.apache.http.entity.mime.HttpMultipartMode;
import com.brareno.org.apache.http.entity.mime.MultipartEntity;
import com.brareno.org.apache.http.entity.mime.content.FileBody;
import com.brareno.org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class ImageUploadRequest extends BasicJsonUrlRequest {
	File tempFile = null;
	
	public ImageUploadRequest() {
		super(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/profile/2/update", 
				new TypeToken<JsonResult<HashMap<String, String>>>(){}.getType(),
				ApiAuthType.TOKEN_AUTH);
	}
	
	@Override
	public HttpUriRequest generateReq(final Map paramMap, final String urlPrefix) {
		tempFile = new File((String)paramMap.get("image"));
		
		// The path gets no parameter substitution, and no param other than image goes into the
		// body.
		HttpPost post = new HttpPost(urlPrefix + url);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);		
		try {
			entity.addPart(new FormBodyPart ("format", new StringBody ("PNG")));
			entity.addPart(new FormBodyPart ("file", new FileBody (tempFile, tempFile.getName(), "image/png", "UTF-8")));
			
			post.setEntity(entity);	
		} catch (Exception e) {
			post = null;
			PPLog.w("pplus", "generate image upload request failed", e);
		}
		
		return post;
	}
}
