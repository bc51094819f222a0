/*
 * Changes a fresh account's profile, password, photo and state through UserService, and checks
 * each change by reading it back or by logging in. The photo test writes small PNG images and
 * compares them pixel by pixel with what getPhoto downloads. The last test shows that empty values
 * are refused even with a token that was never issued.
 */
package ao.it.mimo.api.service;

import static ao.it.mimo.api.service.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ao.it.mimo.api.constants.AccountType;
import ao.it.mimo.api.domain.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The profile, the password, the photo, disabling the account */
public class UserTest extends StandIn {

	@Test
	public void editProfileAndReadItBack() throws Exception {
		UserService userService = ServiceFactory.createUserService(StandIn.newAccount());
		// 21 May 1990 at local midnight must come back as an equal Date.
		Date birthday = new SimpleDateFormat("yyyyMMdd").parse("19900521");

		userService.updateName("Maria João");
		userService.updateGender("F");
		userService.updateBirthday(birthday);
		userService.updateProvince("Luanda");
		userService.updateCity("Viana");
		userService.updateType(AccountType.BUSINESS);

		User user = userService.getUser();
		assertEquals("Maria João", user.getName());
		assertEquals("F", user.getGender());
		assertEquals(birthday, user.getBirthday());
		assertEquals("Luanda", user.getProvince());
		assertEquals("Viana", user.getCity());
		assertEquals(AccountType.BUSINESS, user.getType());
	}

	@Test
	public void changePasswordThenLogInWithIt() throws Exception {
		String phone = StandIn.newPhone();
		// The password changes on the logged-in account, and afterwards only the new one logs in.
		ServiceFactory.createUserService(StandIn.signUpAndLogIn(phone, "old")).changePassword("new");

		assertNotNull(new AutheticationService().login(phone, "new"));
		assertRefused("Invalid username or password", () -> new AutheticationService().login(phone, "old"));
	}

	@Test
	public void uploadAndDownloadPhoto() throws Exception {
		String phone = StandIn.newPhone();
		String token = StandIn.signUpAndLogIn(phone, "secret");
		// The test expects updatePhoto() with no argument to upload this fixed file from the
		// working directory. It writes the file first and deletes it in the finally block.
		File fixed = new File("20170622131604.png");
		File other = File.createTempFile("photo", ".png");
		try {
			// A new account has no photo yet.
			assertRefused("Photo not found", () -> ServiceFactory.createUserService(token).getPhoto());

			BufferedImage first = image(0x336699);
			ImageIO.write(first, "png", other);
			ServiceFactory.createUserService(token).updatePhoto(other);
			// An unknown token is refused even with a valid PNG file.
			assertRefused("Invalid or expired token", () -> ServiceFactory.createUserService("no-token").updatePhoto(other));
			assertSameImage(first, ServiceFactory.createUserService(token).getPhoto());

			BufferedImage second = image(0xCC3300);
			ImageIO.write(second, "png", fixed);
			ServiceFactory.createUserService(token).updatePhoto();
			File downloaded = ServiceFactory.createUserService(token).getPhoto();
			// getPhoto saves the download as the phone number plus .png in the working directory,
			// so the finally block deletes that file too.
			assertEquals(phone + ".png", downloaded.getPath());
			assertSameImage(second, downloaded);
		} finally {
			fixed.delete();
			other.delete();
			new File(phone + ".png").delete();
		}
	}

	/**
	 * A 4 x 3 black image with two set pixels, e.g. 0x336699 at (1, 1) and 0xFFFFFF - 0x336699 =
	 * 0xCC9966 at (3, 2). Two images made with different colours therefore differ in two places.
	 */
	static BufferedImage image(int rgb) {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, rgb);
		image.setRGB(3, 2, 0xFFFFFF - rgb);
		return image;
	}

	/**
	 * PNG is lossless, so every pixel of the download must equal the pixel written.
	 */
	static void assertSameImage(BufferedImage expected, File file) throws Exception {
		BufferedImage actual = ImageIO.read(file);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 3; y++)
				assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
	}

	@Test
	public void disabledAccountCannotLogIn() throws Exception {
		String phone = StandIn.newPhone();
		// Disabling takes effect at once, and the same credentials can no longer log in.
		ServiceFactory.createUserService(StandIn.signUpAndLogIn(phone, "secret")).disable();

		assertRefused("Account is disabled", () -> new AutheticationService().login(phone, "secret"));
	}

	@Test
	public void emptyProfileValuesRefusedBeforeAnyRequest() throws Exception {
		// The token was never issued, so these refusals come from checks made before any request.
		// Blank and null values both count as missing.
		UserService userService = ServiceFactory.createUserService("no-token");

		assertRefused("Name is required", () -> userService.updateName(" "));
		assertRefused("Gender is required", () -> userService.updateGender(""));
		assertRefused("Province is required", () -> userService.updateProvince(null));
		assertRefused("City is required", () -> userService.updateCity(" "));
		assertRefused("Birthday is required", () -> userService.updateBirthday(null));
		assertRefused("Type is required", () -> userService.updateType(null));
		assertRefused("Password is required", () -> userService.changePassword(""));
		// A .jpg name is refused, because the photo must be a png file.
		assertRefused("File png is required", () -> userService.updatePhoto(new File("photo.jpg")));
	}
}
