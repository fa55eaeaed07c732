/*
 * Wraps one SQLite file that holds a flashcard collection: an info table with collection metadata,
 * and a flashcards table with each card's encrypted front and back text plus optional image and
 * audio blobs. The static createCollection builds the file's schema and first info row; an
 * instance then opens that file and reads or changes it through one shared connection. Card text
 * is encrypted and decrypted with a key built by getKey from the stored unique id. Collection and
 * creator names use the jdbcPrefix constant as their key instead. Failures are printed and turned
 * into fallback results rather than thrown.
 */
package app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.collections.ObservableList;

import talnonix.flashcard.model.Card;

public class FlashcardDatabase {
    /**
     * Opened once by the constructor and used by every instance method. It stays null if opening
     * fails, and only close() checks for that.
     */
    private Connection connection;
    private static final int dbVersion = 1;
    /**
     * Serves two roles: it prefixes the file path to form the JDBC URL, and it is the encryption
     * key for the collection and creator names in the info table.
     */
    private static final String jdbcPrefix = "jdbc:sqlite:";

    public FlashcardDatabase(String path) {
        try {
            connection = DriverManager.getConnection(jdbcPrefix + path);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Uses its own short-lived connection, closed in finally, so no instance is needed. The tables
     * use IF NOT EXISTS but the insert is unconditional, so running this twice on one file adds a
     * second info row; the instance getters read only the first row returned.
     */
    public static void createCollection(String path, String collectionName , String creatorName){
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(jdbcPrefix + path);
            Statement stmt = connection.createStatement();

            String infoTable = "CREATE TABLE IF NOT EXISTS info (" +
                    "\tdb_type TEXT," +
                    "\tdb_version INTEGER," +
                    "\tcollection_name TEXT," +
                    "\tcreator_name TEXT," +
                    "\tunique_id TEXT," +
                    "\tcreate_date TEXT," +
                    "\tmodify_date TEXT," +
                    "\tversion TEXT, description TEXT);";

            stmt.execute(infoTable);

            String flashcardsTable = "CREATE TABLE IF NOT EXISTS flashcards (" +
                    "\tid integer PRIMARY KEY," +
                    "\tfront text NOT NULL," +
                    "\tback text NOT NULL," +
                    "\tfront_image BLOB," +
                    "\tback_image BLOB," +
                    "\tfront_audio BLOB," +
                    "\tback_audio BLOB);";

            stmt.execute(flashcardsTable);

            // The first two numbers returned are joined by a hyphen for both dates, e.g. 1402 and
            // 45 give "1402-45"; updateModifyDate writes the same format later.
            int[] todayNumbers = PersianCalendar.getTodayYearAndDay();
            PreparedStatement insertPrepared = connection.prepareStatement("INSERT INTO info" +
                    "(db_type, db_version, collection_name, creator_name, unique_id, create_date, modify_date, version, description)" +
                    " VALUES ('talnonix_collection', 1, ?, ?, ?, ?, ?, '', '')");

            // Names are encrypted with the constant key, not getKey(). The unique id does not
            // exist until this insert, and getCollectionName and getCreatorName decrypt with the
            // same constant.
            insertPrepared.setString(1 ,AesCipher.encrypt(collectionName, jdbcPrefix));
            insertPrepared.setString(2 ,AesCipher.encrypt(creatorName, jdbcPrefix));
            insertPrepared.setString(3 , AppUtils.newUuid());
            insertPrepared.setString(4 ,todayNumbers[0] + "-" +todayNumbers[1]);
            insertPrepared.setString(5 ,todayNumbers[0] + "-" +todayNumbers[1]);
            insertPrepared.executeUpdate();

            stmt.close();
            insertPrepared.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True only when the first info row's db_type equals the marker written by createCollection.
     * It is false when the table has no rows or the query fails, e.g. when the file is not a
     * collection.
     */
    public boolean isValidCollection(){
        boolean res = false;
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT db_type FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next())
                res = resultSet.getString(1).equals("talnonix_collection");

        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return res;
    }

    /**
     * The card's own id becomes the primary key, so a duplicate id makes the insert fail. That
     * SQLException is printed and no row is added.
     */
    public void insertCard(Card card){

        String sql = "INSERT INTO flashcards(id,front,back,front_image,back_image,front_audio,back_audio) VALUES(?,?,?,?,?,?,?)";

        // The key is read from the info row first, so the collection must already exist for text
        // to encrypt with the right key.
        String key = getKey();
        String encryptedFront = AesCipher.encrypt(card.getFront(), key);
        String encryptedBack = AesCipher.encrypt(card.getBack(), key);

        try (PreparedStatement pS = connection.prepareStatement(sql)){
            pS.setInt(1, card.getId());
            pS.setString(2, encryptedFront);
            pS.setString(3, encryptedBack);
            String imageFrontURL = card.getImagePathFront();
            // Each media column gets the file's bytes only when a path is set and the card has not
            // flagged that medium as removed. Otherwise it stores NULL, which the has… methods
            // report as absent.
            pS.setBytes(4,!imageFrontURL.isEmpty() && !card.isImageFrontRemoved() ? MediaFiles.readImage(imageFrontURL) : null);
            String imageBackURL = card.getImagePathBack();
            pS.setBytes(5,!imageBackURL.isEmpty() && !card.isImageBackRemoved() ? MediaFiles.readImage(imageBackURL) : null);
            String audioFrontURL = card.getAudioPathFront();
            pS.setBytes(6,!audioFrontURL.isEmpty() && !card.isAudioFrontRemoved() ? MediaFiles.readAudio(audioFrontURL) : null);
            String audioBackURL = card.getAudioPathBack();
            pS.setBytes(7,!audioBackURL.isEmpty() && !card.isAudioBackRemoved() ? MediaFiles.readAudio(audioBackURL) : null);
            pS.executeUpdate();
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Text is always rewritten. Each media column is touched only when the card reports that
     * medium as selected, so unchanged media keep their stored bytes.
     */
    public void updateCard(Card card){
        try {
            String key = getKey();
            String encryptedFront = AesCipher.encrypt(card.getFront(), key);
            String encryptedBack = AesCipher.encrypt(card.getBack(), key);
            // Each statement runs on its own under JDBC's default auto-commit. If a later step
            // fails, the text and any earlier media updates stay written.
            PreparedStatement pS = connection.prepareStatement("UPDATE flashcards SET front = ? , back = ? WHERE id = ?");
            pS.setString(1, encryptedFront);
            pS.setString(2, encryptedBack);
            pS.setInt(3, card.getId());
            pS.executeUpdate();
            pS.close();

            if (card.hasSelectedImageFront()) {
                PreparedStatement pS2 = connection.prepareStatement("UPDATE flashcards SET front_image = ? WHERE id = ?");
                String url = card.getImagePathFront();
                // A selected but removed medium is written as NULL, clearing it; otherwise the new
                // file is read and stored.
                pS2.setBytes(1, !card.isImageFrontRemoved()?MediaFiles.readImage(url):null);
                pS2.setInt(2, card.getId());
                pS2.executeUpdate();
                pS2.close();
            }

            if (card.hasSelectedImageBack()) {
                PreparedStatement pS3 = connection.prepareStatement("UPDATE flashcards SET back_image = ? WHERE id = ?");
                String url = card.getImagePathBack();
                pS3.setBytes(1,!card.isImageBackRemoved()?MediaFiles.readImage(url):null);
                pS3.setInt(2, card.getId());
                pS3.executeUpdate();
                pS3.close();
            }

            if (card.hasSelectedAudioFront()) {
                PreparedStatement pS4 = connection.prepareStatement("UPDATE flashcards SET front_audio = ? WHERE id = ?");
                String url = card.getAudioPathFront();
                pS4.setBytes(1,!card.isAudioFrontRemoved()?MediaFiles.readAudio(url):null);
                pS4.setInt(2, card.getId());
                pS4.executeUpdate();
                pS4.close();
            }

            if (card.hasSelectedAudioBack()) {
                PreparedStatement pS5 = connection.prepareStatement("UPDATE flashcards SET back_audio = ? WHERE id = ?");
                String url = card.getAudioPathBack();
                pS5.setBytes(1,!card.isAudioBackRemoved()? MediaFiles.readAudio(url):null);
                pS5.setInt(2, card.getId());
                pS5.executeUpdate();
                pS5.close();
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Returns the stored bytes, or null when the card has no front image, the id does not exist,
     * or the query fails.
     */
    public byte[] getFrontImage(int id){
        return queryBlob(id, "front_image");
    }

    public byte[] getBackImage(int id){
        return queryBlob(id, "back_image");
    }

    public byte[] getFrontAudio(int id){
        return queryBlob(id, "front_audio");
    }

    public byte[] getBackAudio(int id){
        return queryBlob(id, "back_audio");
    }

    /**
     * Checks for NULL in the column. It still loads the blob bytes to do so.
     */
    public boolean hasFrontImage(int id){
        return hasBlob(id, "front_image");
    }

    public boolean hasBackImage(int id){
        return hasBlob(id, "back_image");
    }

    public boolean hasFrontAudio(int id){
        return hasBlob(id, "front_audio");
    }

    public boolean hasBackAudio(int id){
        return hasBlob(id, "back_audio");
    }

    /**
     * Returns "Invalid Name" when no info row exists, the decrypted text is empty, or the query
     * fails.
     */
    public String getCollectionName() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT collection_name FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                String collectionTitle = AesCipher.decrypt(resultSet.getString(1), jdbcPrefix);
                if (!collectionTitle.isEmpty())
                    return collectionTitle;
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "Invalid Name";
    }
    public String getCreatorName() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT creator_name FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                String creatorName = AesCipher.decrypt(resultSet.getString(1), jdbcPrefix);
                if (!creatorName.isEmpty())
                    return creatorName;
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "Invalid Name";
    }
    /**
     * Stored in plain text; it is also the source of the card text key built by getKey.
     */
    public String getUniqueId() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT unique_id FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next())
                return resultSet.getString(1);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "";
    }
    public String getVersion() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT version FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next())
                return resultSet.getString(1);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "";
    }

    public String getDescription() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT description FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next())
                return resultSet.getString(1);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * The column name is joined into the SQL text because placeholders can only bind values.
     * Callers pass only the four fixed column names.
     */
    private byte[] queryBlob(int id, String column) {
        String sql = "SELECT " + column + " FROM flashcards WHERE id=?";
        try(PreparedStatement pS = connection.prepareStatement(sql)) {
            pS.setInt(1, id);
            ResultSet resultSet = pS.executeQuery();

            // getBytes returns null for a SQL NULL, so a missing blob and a missing row both give
            // null.
            if (resultSet.next())
                return resultSet.getBytes(column);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private boolean hasBlob(int id, String columnName){
        String sql = "SELECT " + columnName + " FROM flashcards WHERE id=?";
        try(PreparedStatement pS = connection.prepareStatement(sql)){
            pS.setInt(1, id);
            ResultSet resultSet = pS.executeQuery();
            if (resultSet.next())
                return (resultSet.getBytes(columnName) != null);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Reads column 5 of the first info row, which is unique_id in the createCollection schema
     * order. It keeps parts 0 and 3 of that value split on hyphens, e.g. "a-b-c-d-e" gives "ad".
     * The value must have at least four parts, or the index throws an exception that this catch
     * does not handle.
     */
    private String getKey() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                String[] splits = resultSet.getString(5).split("-");
                return splits[0] + splits[3];
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Appends to the given list without clearing it, so calling twice duplicates entries. There is
     * no ORDER BY, so the order is whatever SQLite returns.
     */
    public void loadCards(ObservableList<Card> cards) {
        String sql = "SELECT id, front, back FROM flashcards";
        try(PreparedStatement pS = connection.prepareStatement(sql)){
            // The key is read once before the loop, not once per row.
            String key = getKey();
            ResultSet resultSet = pS.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                String front = AesCipher.decrypt(resultSet.getString(2), key);
                String back = AesCipher.decrypt(resultSet.getString(3), key);
                cards.add(new Card(id, front, back));
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Index 0 is create_date and index 1 is modify_date. Both stay null when the info table has no
     * rows or the query fails.
     */
    public String[] getDates() {
        String[] dates = new String[2];
        try(PreparedStatement preparedStatement = connection.prepareStatement("SELECT create_date, modify_date FROM info")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()){
                dates[0] = resultSet.getString(1);
                dates[1] = resultSet.getString(2);
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return dates;
    }

    /**
     * Has no WHERE clause, so every info row gets today's value.
     */
    public void updateModifyDate() {
        try(PreparedStatement preparedStatement = connection.prepareStatement("UPDATE info SET modify_date = ?")) {
            int[] persianDateNumbers = PersianCalendar.getTodayYearAndDay();
            preparedStatement.setString(1, persianDateNumbers[0] + "-" + persianDateNumbers[1]);
            preparedStatement.executeUpdate();
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Also returns 0 when the query fails, so an error looks the same as an empty collection.
     */
    public int getCardCount(){
        String sql = "SELECT COUNT(*) FROM flashcards";
        try(PreparedStatement pS = connection.prepareStatement(sql)){
            ResultSet resultSet = pS.executeQuery();
            if (resultSet.next()) return resultSet.getInt(1);
        }catch (SQLException exception){
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * One prepared statement is reused for each id. An id with no row deletes nothing, and an SQL
     * error stops the remaining deletions. Ids are not renumbered here.
     */
    public void deleteCards(ArrayList<Integer> ids) {
        String sql = "DELETE FROM flashcards WHERE id = ?";
        try(PreparedStatement pS = connection.prepareStatement(sql)){
            for (int i : ids){
                pS.clearParameters();
                pS.setInt(1, i);
                pS.executeUpdate();
            }
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * The creator name is encrypted with the same constant key used by createCollection so
     * getCreatorName can decrypt it. Version and description are stored as plain text.
     */
    public void updateCollectionInfo(String creatorName, String version, String description) {
        try(PreparedStatement preparedStatement = connection.prepareStatement("UPDATE info SET creator_name = ? , version = ? , description = ?")) {
            preparedStatement.setString(1, AesCipher.encrypt(creatorName, jdbcPrefix));
            preparedStatement.setString(2, version);
            preparedStatement.setString(3, description);
            preparedStatement.executeUpdate();
        }catch (SQLException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Shifts every card above startId down to consecutive ids beginning at startId. For example,
     * with ids 1, 2, 4 and 5, renumberCardsFrom(3) moves 4 to 3 and 5 to 4. The new ids follow the
     * order the select returns rows, which has no ORDER BY.
     */
    public void  renumberCardsFrom(int startId) {
        String selectSql = "SELECT id FROM flashcards WHERE id > ?";
        String updateSql = "UPDATE flashcards SET id = ? WHERE id = ?";

        // Updates run while the select's result set is still open, one row at a time.
        try (PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {

            selectStmt.setInt(1, startId);
            ResultSet rs = selectStmt.executeQuery();

            int newId = startId; // following cards get consecutive ids starting at startId
            while (rs.next()) {
                int oldId = rs.getInt("id");
                updateStmt.clearParameters();
                updateStmt.setInt(1, newId++);
                updateStmt.setInt(2, oldId);
                updateStmt.executeUpdate();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * SQLite's VACUUM rebuilds the file, which frees the space left by deleted cards and cleared
     * blobs.
     */
    public void compact() {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("VACUUM");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failing check is reported as closed, so callers treat an unusable connection as
     * unavailable.
     */
    public boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
