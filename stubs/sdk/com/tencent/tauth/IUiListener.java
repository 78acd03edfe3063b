// Stand-in for the Tencent QQ share SDK (tauth/connect), written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
