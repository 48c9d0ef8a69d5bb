/*
 * Loads a contact's photo from the device contacts store and falls back to
 * AvatarManager.AVATAR_DEF when there is none. It pairs the chosen image with a hash that the
 * contact generates from the bitmap's row byte count.
 */
package de.evrizo.im.util.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.managers.DeviceContactsManager;

public class BeepAsyncImageLoader extends AsyncImageLoader<ContactListElement>{

	BitmapDrawable mdefaultImage;
	
	public BeepAsyncImageLoader(BitmapDrawable defaultImage) {
		mdefaultImage = defaultImage;
	}

	@Override
	public ImageLoadResult getBitmap(ContactListElement cle) {
		Bitmap photoBitmap = DeviceContactsManager.getInstance().loadContactPhoto(cle.getIdInDeviceCLStore(), cle.getName());
		BitmapDrawable result = (photoBitmap != null) ? new BitmapDrawable(photoBitmap) : AvatarManager.AVATAR_DEF;
        // The hash is taken from whichever bitmap was chosen, so a contact without a photo is
        // hashed from the default avatar's row bytes.
        ImageLoadResult imageResult = new ImageLoadResult(result, cle.generateBeepAvatarHash(result.getBitmap().getRowBytes())); 
        return imageResult;
	}

}
