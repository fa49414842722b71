/*
 * Robolectric tests that drive the account screens through their real buttons and fields against
 * the test server the base class provides. They cover logging in, registering, recovering and
 * changing a password, editing user info, and refused input. Screens are chained by following the
 * activity each click starts and handing its result back by hand. Answers that depend on the
 * server are awaited with waitFor.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	/**
	 * The application singleton; its login state and user info carry over between the steps of a
	 * test.
	 */
	private final SSWallpaperApplication app = SSWallpaperApplication.getInstance();

	@After
	public void freshServer() {
		// the tests change the catalogue's user; the next test gets it as shipped
		server.stop();
		server = null;
	}

	/**
	 * Stores a photo for demo first so that login has a picture to show. Its 8x8 size later proves
	 * that the image shown is this upload and not a default.
	 */
	@Test
	public void loginFromMainShowsTheUsersPhotoAndSavedPasswordLogsInAtNextStart() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Base64 output can contain +, / and =, which a form body would misread, so it is
		// URL-encoded as well.
		post("save_user_info", "username=demo&photo=" + URLEncoder.encode(Base64.getEncoder().encodeToString(jpeg.toByteArray()), "UTF-8"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView photo = (ImageView) main.findViewById(R.id.iv_userphoto);
		Drawable before = photo.getDrawable();
		photo.performClick();
		LoginActivity login = follow(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.cb_isSavePwd)).setChecked(true);
		logIn(login, "demo", "123456");
		waitFor(login::isFinishing);
		// With save-password checked, a successful login finishes the screen and puts status ok in
		// its result.
		assertEquals("ok", shadowOf(login).getResultIntent().getStringExtra("status"));

		// The login result is handed to the main screen by hand; the test then waits for its head
		// image to be replaced.
		shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		waitFor(() -> photo.getDrawable() != before);
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		String url = app.getUserInfo().photo;
		assertTrue(url, url.startsWith(API._root + "photo/"));
		// The photo is also stored under the data path, named by the MD5 of its URL with .jpg
		// added.
		assertTrue(new File(Paths.getDataPath() + new Md5FileNameGenerator().generate(url) + ".jpg").isFile());

		// Dropping the user and calling autoLogin logs in again from the saved password, with no
		// screen involved.
		app.setUser(null);
		app.autoLogin();
		waitFor(app::isLogin);
		assertEquals("小测", app.getUserInfo().nickname);
	}

	/**
	 * The nickname comes from the register helper, so logging in as newbie must show it.
	 * Registering demo, which already exists, must show the server's refusal and keep the screen
	 * open.
	 */
	@Test
	public void registerMakesAUserWhoCanLogInAndATakenNameIsRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvRegister).performClick();
		RegisterActivity register = follow(RegisterActivity.class);
		register(register, "newbie", "abc123", "abc123");
		waitFor(register::isFinishing);
		logIn(login, "newbie", "abc123");
		waitFor(app::isLogin);
		assertEquals("新人", app.getUserInfo().nickname);

		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register(again, "demo", "abc123", "abc123");
		waitFor(() -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	/**
	 * Follows the forgotten-password chain. The first screen sends the code, and a wrong code is
	 * refused on the second. The code the server recorded for demo then finishes it.
	 */
	@Test
	public void forgottenPasswordTakesTheMailedCodeAndTheNewPasswordLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvFgPwd).performClick();
		ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
		type(forget, R.id.forgetpassword_username, "demo");
		type(forget, R.id.forgetpassword_email, "demo@example.com");
		forget.findViewById(R.id.btnForgetpassword).performClick();
		waitFor(() -> "验证码已发送到您的邮箱".equals(ShadowToast.getTextOfLatestToast()));

		ValidatePasswordActivity validate = follow(ValidatePasswordActivity.class);
		type(validate, R.id.updatepassword_code, "wrong");
		type(validate, R.id.update_password_new_password, "fresh1");
		type(validate, R.id.update_password_confirm_new_password, "fresh1");
		validate.findViewById(R.id.btnUpdatePassword).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(validate.isFinishing());
		// Only the code changes; the new password and its confirmation typed earlier are still in
		// their fields.
		type(validate, R.id.updatepassword_code, server.mailedCode("demo"));
		validate.findViewById(R.id.btnUpdatePassword).performClick();
		waitFor(validate::isFinishing);
		// Handing the code screen's result back finishes the first screen as well, so both are
		// closed after success.
		shadowOf(forget).receiveResult(started, shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
		assertTrue(forget.isFinishing());

		logIn(login, "demo", "fresh1");
		waitFor(app::isLogin);
	}

	/**
	 * A wrong old password is refused and the screen stays. The right one finishes it, and after
	 * the user is dropped only the new password is tried.
	 */
	@Test
	public void updatePasswordRefusesAWrongOldOneAndChangesItWithTheRightOne() {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo", "123456");
		waitFor(app::isLogin);
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		info.findViewById(R.id.tvUpdatePassword).performClick();
		UpdatePasswordActivity update = follow(UpdatePasswordActivity.class);
		type(update, R.id.updatepassword_old_password, "654321");
		type(update, R.id.update_password_new_password, "other9");
		type(update, R.id.update_password_confirm_new_password, "other9");
		update.findViewById(R.id.btnUpdatePassword).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(update.isFinishing());
		type(update, R.id.updatepassword_old_password, "123456");
		update.findViewById(R.id.btnUpdatePassword).performClick();
		waitFor(update::isFinishing);

		app.setUser(null);
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo", "other9");
		waitFor(app::isLogin);
	}

	/**
	 * Starts logged in, opens user info from the head image and checks that the fields show the
	 * server's data for demo before editing them.
	 */
	@Test
	public void userInfoFromMainSavesEditsAndUploadsThePickedPhoto() throws Exception {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo", "123456");
		waitFor(app::isLogin);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView head = (ImageView) main.findViewById(R.id.iv_userphoto);
		Drawable before = head.getDrawable();
		head.performClick();
		UserInfoActivity info = follow(UserInfoActivity.class);
		assertEquals("demo", text(info, R.id.user_info_username));
		assertEquals("小测", text(info, R.id.user_info_nickname));
		assertEquals("13800000000", text(info, R.id.user_info_phone));
		assertEquals("demo@example.com", text(info, R.id.user_info_email));
		type(info, R.id.user_info_nickname, "大测");
		type(info, R.id.user_info_phone, "13900000000");
		type(info, R.id.user_info_email, "big@example.com");

		ImageView photo = (ImageView) info.findViewById(R.id.user_photo);
		// a gallery that answers with the picture's address only
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri address = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves a 64x64 JPEG at that address, so the screen can open it from
		// the answer.
		shadowOf(info.getContentResolver()).registerInputStream(address, new ByteArrayInputStream(jpeg.toByteArray()));
		Drawable shown = photo.getDrawable();
		photo.performClick();
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(address));
		assertNotSame(shown, photo.getDrawable());
		// The second pick answers with a bitmap in the data extra instead; that 80x80 bitmap is
		// the one that gets saved.
		photo.performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap picked = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		Drawable chosen = photo.getDrawable();
		// Saving must make the user's photo URL non-empty and then replace the shown image once
		// more.
		info.findViewById(R.id.btnSaveInfoButton).performClick();
		waitFor(() -> !app.getUserInfo().photo.equals(""));
		waitFor(() -> photo.getDrawable() != chosen);

		// Logging in directly at the server reads back what it stored for demo.
		JSONObject saved = post("login_user", "username=demo&password=123456");
		assertEquals("大测", saved.getString("nickname"));
		assertEquals("13900000000", saved.getString("phone"));
		assertEquals("big@example.com", saved.getString("email"));
		assertEquals(app.getUserInfo().photo, saved.getString("photo"));

		// back on the main screen, the head shows the new photo
		info.findViewById(R.id.nav_back).performClick();
		shadowOf(main).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		waitFor(() -> head.getDrawable() != before);
		// Width 80 shows that the image is the bitmap from the second pick.
		assertEquals(80, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Empty fields and mismatched passwords are checked on the device, so their toasts are
	 * asserted at once; only the wrong password needs the server and is awaited.
	 */
	@Test
	public void emptyFieldsMismatchedPasswordsAndAWrongPasswordAreRefused() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "", "123456");
		assertToast(R.string.login_username_message);
		logIn(login, "demo", "");
		assertToast(R.string.login_password_message);
		logIn(login, "demo", "badpass");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		register(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "newbie", "abc123", "abc124");
		assertToast(R.string.register_password_not_match);

		// Started directly with just the username extra. A missing code is refused first, then a
		// confirmation that differs from the new password.
		ValidatePasswordActivity validate = Robolectric.buildActivity(ValidatePasswordActivity.class,
				new Intent().putExtra("username", "demo")).setup().get();
		type(validate, R.id.update_password_new_password, "fresh1");
		validate.findViewById(R.id.btnUpdatePassword).performClick();
		assertToast(R.string.validate_password_code);
		type(validate, R.id.updatepassword_code, "123456");
		type(validate, R.id.update_password_confirm_new_password, "fresh2");
		validate.findViewById(R.id.btnUpdatePassword).performClick();
		assertToast(R.string.register_password_not_match);
	}

	@Test
	public void serverDownShowsTheNetworkErrorAndTheScreenStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Stopping the server before the click makes the request fail, so the network error toast
		// must appear and login must stay open.
		server.stop();
		logIn(login, "demo", "123456");
		waitFor(() -> app.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	/**
	 * Fills both fields and presses login; any checks and the server call happen inside the
	 * activity.
	 */
	private static void logIn(LoginActivity login, String username, String password) {
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/**
	 * Always uses the same nickname, which the register test checks after logging in.
	 */
	private static void register(RegisterActivity register, String username, String password, String confirm) {
		type(register, R.id.register_username, username);
		type(register, R.id.register_password, password);
		type(register, R.id.register_confirm_password, confirm);
		type(register, R.id.register_nickname, "新人");
		register.findViewById(R.id.btnRegister).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Compares only the latest toast, so each assertion must come right after the step that should
	 * raise it.
	 */
	private void assertToast(int resId) {
		assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
	}
}
