/*
 * Wraps the account operations for the user behind the token. Most update methods validate their
 * argument, append a URL-encoded parameter to the endpoint and go through execute, which sends a
 * GET, keeps the reply in objectJson and throws MimoException when hasError reports a failure. The
 * password is sent as a POST body instead. The photo is downloaded once and cached as a PNG named
 * after the user's phone, and uploaded as raw bytes. A second, parameterless updatePhoto writes a
 * multipart request by hand over HttpURLConnection and prints the server's reply.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.constants.AccountType;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class UserService extends HelperService<User> {

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Set only by getPhoto; the parameter of updatePhoto(File) has the same name and shadows this
     * field.
     */
    private File photo;

    /**
     * The token and class are passed to HelperService in the order (class, token).
     */
    UserService(String token) {
        super(User.class, token);
    }

    /**
     * Actualizar nome do utilizador
     *
     * @param name
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updateName(String name) throws MimoException {
        // Names made only of spaces are rejected through trim, but the untrimmed value is what
        // gets encoded and sent.
        if (name == null || name.trim().isEmpty())
            throw new MimoException("Name is required");

        // The parameter text begins with & and is appended directly to the mapToUrl result.
        execute(Url.UPDATE_NAME, "&name=" + encodeToUTF8(name));
    }

    /**
     * Actualizar genero do utilizador
     *
     * @param gender
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updateGender(String gender) throws MimoException {
        if (gender == null || gender.trim().isEmpty())
            throw new MimoException("Gender is required");

        execute(Url.UPDATE_GENDER, "&gender=" + encodeToUTF8(gender));
    }

    /**
     * Actualizar data do nascimento do utilizador
     *
     * @param birthday
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updateBirthday(Date birthday) throws MimoException {
        if (birthday == null)
            throw new MimoException("Birthday is required");

        execute(Url.UPDATE_BIRTHDAY, "&birthday=" + new SimpleDateFormat("yyyyMMdd").format(birthday));
    }

    /**
     * Actualizar provincia do utilizador
     *
     * @param province
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updateProvince(String province) throws MimoException {
        if (province == null || province.trim().isEmpty())
            throw new MimoException("Province is required");

        execute(Url.UPDATE_PROVINCE, "&province=" + encodeToUTF8(province));
    }

    /**
     * Actualizar cidade do utilizador
     *
     * @param city
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updateCity(String city) throws MimoException {
        if (city == null || city.trim().isEmpty())
            throw new MimoException("City is required");

        execute(Url.UPDATE_CITY, "&city=" + encodeToUTF8(city));
    }

    /**
     * Actualizar Tipo de conta
     *
     * @param type
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     * @see {@link AccountType}
     */
    public void updateType(AccountType type) throws MimoException {
        if (type == null)
            throw new MimoException("Type is required");

        // The enum constant's toString text is what the server receives.
        execute(Url.UPDATE_TYPE, "&type=" + encodeToUTF8(type.toString()));
    }

    /**
     * Actualizar senha
     *
     * @param password
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void changePassword(String password) throws MimoException {
        if (password == null || password.trim().isEmpty()) {
            throw new MimoException("Password is required");
        }

        // The same value fills both newPassword and confirmPassword, so the confirmation always
        // matches; the Password object is the POST body.
        objectJson = bufferedReaderUtil.executeHttpPost(mapToUrl(Url.UPDATE_PASSWORD), new Password(password, password));

        if (hasError()) throw new MimoException(response().getDetails());

    }

    /**
     * Inner class holding the two fields of the password request body.
     */
    public class Password {

        private String newPassword;
        private String confirmPassword;

        public Password(String newPassword, String confirmPassword) {
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }

        public void setNewPassword(String newPassword) {
            this.newPassword = newPassword;
        }

        public String getConfirmPassword() {
            return confirmPassword;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }
    }

    /**
     * Obter photo
     *
     * @return File
     * @thows MimoException
     * @see {@link MimoException}
     * @see {@link File}
     */

    public File getPhoto() throws MimoException {

        // the photo is downloaded only once and then reused
        if (photo == null) {
            // The download URL is the endpoint text followed by the token, and try-with-resources
            // closes the stream.
            try (InputStream inputStream = bufferedReaderUtil.getInputStream(Url.DOWNLOAD_PHOTO.toString() + token)) {
                // Error details come from bufferedReaderUtil.getErrorDetails rather than
                // response(), since this download does not set objectJson.
                if (hasError()) throw new MimoException(bufferedReaderUtil.getErrorDetails());

                // getUser sends a separate GET; the file is created in the working directory as
                // the phone number plus .png.
                photo = new File(getUser().getPhone() + ".png");

                // ImageIO.read returns null when no reader accepts the stream, and ImageIO.write
                // then throws, which the catch turns into MimoException.
                BufferedImage img = ImageIO.read(inputStream);

                ImageIO.write(img, "PNG", photo);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including the MimoException from hasError, is rethrown as a new
                // MimoException carrying only the message.
                throw new MimoException(e.getMessage());
            }
        }

        return photo;
    }

    /**
     * Actualizar Photo
     *
     * @param photo
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void updatePhoto(File photo) throws MimoException {
        // Only the extension is checked, ignoring case: photo.PNG passes, photo.jpg is rejected.
        if (photo == null)
            throw new MimoException("File is required");
        else if (!photo.getName().toLowerCase().endsWith(".png")) {
            throw new MimoException("File png is required");
        }

        try {
            // The file length is cast to int and the whole file is read with one read call.
            byte[] imgData = new byte[(int) photo.length()];
            FileInputStream fis = new FileInputStream(photo);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(imgData, 0, imgData.length);

            bis.close();

            // The upload URL is the endpoint followed by the token, and the reply is kept in
            // objectJson for hasError.
            objectJson = bufferedReaderUtil.uploadFile(Url.UPLOAD_PHOTO.toString() + token, imgData, photo.getName());

            if (hasError()) throw new MimoException(response().getDetails());
        } catch (Exception e) {
            e.printStackTrace();
            throw new MimoException(e.getMessage());
        }

    }

    /**
     * Desactivar conta
     *
     * @return void
     * @thows MimoException
     * @see {@link MimoException}
     */
    public void disable() throws MimoException {
        // Disabling sends the fixed parameter type=DISABLE to the DISABLE endpoint.
        execute(Url.DISABLE, "&type=DISABLE");
    }

    /**
     * Obter utilizador
     *
     * @return User
     * @thows MimoException
     * @see {@link MimoException}
     * @see {@link User}
     */
    public User getUser() throws MimoException {
        // null is passed because findOne ignores its argument.
        return findOne(null);
    }

    /**
     * Obter utilizador
     *
     * @param param valor nao necessario
     * @return User
     * @thows MimoException
     * @see {@link MimoException}
     */
    private User findOne(Object param) throws MimoException {
        // No identifier is added to the LIST_ONE URL; the reply is converted into a single User.
        objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(Url.LIST_ONE));

        if (hasError()) throw new MimoException(response().getDetails());

        return jsonConverter.convertStringToObject(objectJson);
    }

    /**
     * Shared GET path for the simple updates: the parameter text is concatenated to the mapped
     * URL, and any error in the reply becomes a MimoException.
     */
    private void execute(Url url, String parameters) throws MimoException {
        objectJson = bufferedReaderUtil.executeHttpGet(mapToUrl(url) + parameters);

        if (hasError()) throw new MimoException(response().getDetails());
    }

    /**
     * Reads a fixed file name from the working directory and sends it as multipart data; every
     * exception is printed and none is thrown to the caller.
     */
    public void updatePhoto() {
        String CrLf = "\r\n";

        HttpURLConnection conn = null;
        DataOutputStream os = null;
        InputStream is = null;

        try {
            URL url = new URL(Url.UPLOAD_PHOTO.toString() + token);

            conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);

            String postData = "";

            File arq = new File("20170622131604.png");

            byte[] imgData = new byte[(int) arq.length()];
            FileInputStream fis = new FileInputStream(arq);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(imgData, 0, imgData.length);

            String message1 = "";

            // The body delimiter has two more leading dashes than the boundary declared in the
            // Content-Type header, since multipart delimiters are the boundary prefixed with "--".
            message1 += "-----------------------------4664151417711" + CrLf;
            message1 += "Content-Disposition: form-data; name=\"file\"; filename=\"" + arq.getName() + "\"" + CrLf;
            message1 += "Content-Type: multipart/*" + CrLf;
            message1 += CrLf;

            // the image is sent between the messages in the multipart message.

            String message2 = "";

            // The closing delimiter repeats the boundary line with a trailing "--".
            message2 += CrLf + "-----------------------------4664151417711--" + CrLf;

            conn.setRequestProperty("Content-Type", "multipart/*; boundary=---------------------------4664151417711");

            os = new DataOutputStream(conn.getOutputStream());

            os.write(message1.getBytes());

            // SEND THE IMAGE
            int index = 0;
            // The image goes out in chunks of 1024 bytes; for 2500 bytes the writes are 1024, 1024
            // and 452. An empty file gives one write of 0 bytes, and the loop ends.
            int size = 1024;
            do {
                if ((index + size) > imgData.length) {
                    size = imgData.length - index;
                }

                os.write(imgData, index, size);

                index += size;
            } while (index < imgData.length);

            System.out.println("??- " + message2);
            os.write(message2.getBytes());

            os.flush();

            System.out.println("open is\n\n");
            is = conn.getInputStream();
            byte[] data = new byte[512];
            int len = 0;
            do {
                System.out.println("READ");
                len = is.read(data);
                if (len > 0) {
                    System.out.println(new String(data, 0, len));
                }
            } while (len > 0);

            System.out.println("DONE");

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            System.out.println("Close connection");
            try {
                // os or is may still be null if an earlier step failed; the resulting exception is
                // swallowed by the empty catch.
                os.close();
            } catch (Exception ex) {
            }
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }


}
