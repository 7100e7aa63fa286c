/*
 * Stores ZenUser records as MongoDB documents in the "user" collection, keyed by uid in "_id", and
 * keeps one cache entry per user under uid + "_user". Reads by uid check the cache first, and any
 * read that builds a full user from a document writes it back into the cache. Each single-field
 * update and each delete removes the entry, so the next get reloads the user. Single-field writes
 * share one $set helper, and a password change also issues a new ukey. The ukey on users read
 * through here is the MD5 of the stored value, not the value itself.
 */
package com.eldatra.dal;

import com.sylemex.kit.EncryptKit;
import com.sylemex.kit.PatternKit;
import com.sylemex.kit.UUID;
import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.eldatra.Zen;
import com.eldatra.ZenCache;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.driver.mongodb.MClient;
import com.eldatra.kit.TagKit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

public class UserMongodbMapper implements IUserMapper {

    private ZenStorageEngine zenStorageEngine = Zen.getStorageEngine();

    /**
     * Collection name passed to MClient for every read and write in this class.
     */
    private static final String tableName = "user";

    /**
     * Appended to the uid to form the cache key, e.g. uid "a1" caches under "a1_user"; get,
     * cleanCache and getUserByDocument must all build the key the same way.
     */
    private static final String cacheSuffix = "_user";

    @Override
    public void insert(ZenUser userDO) {
        Document document = new Document();
        document.append("_id", userDO.getUid());
        document.append("username", userDO.getUsername());
        document.append("mobile", userDO.getMobile());
        document.append("pwd", userDO.getPwd());
        document.append("mkey", userDO.getMkey());
        document.append("ukey", userDO.getUkey());
        document.append("nick", userDO.getNick());
        document.append("union_id", userDO.getUnionId());
        document.append("email", userDO.getEmail());
        // A null tag is stored as 0L, so later getLong reads and bit checks on "tag" find a
        // number.
        if (userDO.getTag() != null) {
            document.append("tag", userDO.getTag());
        } else {
            document.append("tag", 0L);
        }
        if (document.isEmpty()) {
            return ;
        }
        MongoCollection<Document> table = MClient.getCollection(tableName);
        table.insertOne(document);
    }

    @Override
    public void updateEmail(String email, String uid) {
        updateByKey("email", email, uid);
    }

    @Override
    public void updateNick(String nick, String uid) {
        updateByKey("nick", nick, uid);
    }

    @Override
    public void setTag(String uid, Long tagValue) {
        updateByKey("tag", tagValue, uid);
    }

    @Override
    public void updateUionId(String unionId, String uid) {
        updateByKey("union_id", unionId, uid);
    }

    @Override
    public ZenUser updateUkey(String uid) {
        // A new 16-character value from captchaNumber replaces the old ukey. updateByKey clears
        // the cache, so the get that follows reloads the user and caches the MD5 of the new value.
        String ukey = UUID.captchaNumber(16);
        updateByKey("ukey", ukey, uid);
        return get(uid);
    }


    /**
     * Shared path for every single-field write. It runs a $set on one field of the document whose
     * _id is uid, which leaves the other fields as they are. The cache entry is dropped afterwards
     * so get does not serve the old copy.
     */
    private void updateByKey(String key, Object value, String uid) {
        Document params = new Document();
        params.append(key, value);
        BasicDBObject doc = new BasicDBObject();
        doc.put("$set", params);
        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        docTable.updateOne(Filters.eq("_id", uid), doc);
        cleanCache(uid);
    }

    @Override
    public void changePassword(String uid, String pwd) {
        updateByKey("pwd", pwd, uid);
        // Order matters: the password is written first, then updateUkey gives the user a fresh
        // ukey and reloads the cache entry.
        updateUkey(uid);
    }

    @Override
    public void cleanCache(String uid) {
        String cacheKey = uid + cacheSuffix;
        ZenCache.remove(cacheKey);
    }

    @Override
    public void delete(String uid) {
        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        docTable.deleteOne(Filters.eq("_id", uid));
        // The cache is cleared after the delete so get cannot return the removed user from cache.
        cleanCache(uid);
    }

    @Override
    public boolean exist(String uid) {
        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        long count = docTable.countDocuments(Filters.eq("_id", uid));
        return count > 0;
    }

    @Override
    public boolean existByUnionId(String unionId, int tagValue) {
        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        // Matches on union_id only; any count above zero gives true.
        long count = docTable.countDocuments(Filters.eq("union_id", unionId));
        return count > 0;
    }

    @Override
    public ZenUser getByUnionId(String unionId, int tagValue) {
        return getByRelateId(unionId, "union_id", tagValue);
    }

    /**
     * Reads at most one document whose clm field equals relateId, and returns null when none
     * matches or its tag lacks tagValue.
     */
    private ZenUser getByRelateId(String relateId, String clm, int tagValue) {
        ZenUser zenUser = null;
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        Bson condition = Filters.eq(clm, relateId);
        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(1);
        MongoCursor<Document> mongoCursor = findIterable.iterator();

        while (mongoCursor.hasNext()) {
            Document document = mongoCursor.next();
            Long tag = document.getLong("tag");
            // as in the MySQL mapper, a position without a bit (0) filters nothing
            if (TagKit.getPositionValue(tagValue) == 0 || TagKit.contain(tag, tagValue)) {
                zenUser = getUserByDocument(document);
            }
        }
        mongoCursor.close();
        return zenUser;
    }

    @Override
    public List<ZenUser> search(String keyword, int size) {
        if (Strings.isNullOrEmpty(keyword)) {
            return select(0, size);
        }

        // Pattern.quote makes the keyword literal, so "a.b" matches only that text. The pattern
        // matches nicks containing the keyword anywhere, ignoring case, e.g. "ann" matches
        // "Joanna".
        Pattern pattern = Pattern.compile("^.*" + Pattern.quote(keyword) + ".*$", Pattern.CASE_INSENSITIVE);

        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        FindIterable<Document> findIterable = documentMongoCollection.find(Filters.regex("nick", pattern)).limit(size);
        MongoCursor<Document> mongoCursor = findIterable.iterator();

        List<ZenUser> users = new ArrayList<>();
        while (mongoCursor.hasNext()) {
            // Only uid, nick, union_id and tag are filled here, and nothing is cached, unlike
            // getUserByDocument.
            Document doc = mongoCursor.next();
            ZenUser user = new ZenUser();
            user.setUid(doc.getString("_id"));
            user.setNick(doc.getString("nick"));
            user.setUnionId(doc.getString("union_id"));
            user.setTag(doc.getLong("tag"));
            users.add(user);
        }
        mongoCursor.close();
        return users;
    }

    @Override
    public List<ZenUser> select(int start, int size) {
        // start arrives as a page index and is turned into a document offset: page 2 with size 10
        // skips 20 documents.
        start = start * size;

        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        FindIterable<Document> findIterable = documentMongoCollection.find().skip(start).limit(size);
        MongoCursor<Document> mongoCursor = findIterable.iterator();

        return select(mongoCursor);
    }

    @Override
    public long count() {
        MongoCollection<Document> docTable = MClient.getCollection(tableName);
        return docTable.countDocuments();
    }

    @Override
    public ZenUser get(String uid) {
        String cacheKey = uid + cacheSuffix;
        // A cache hit returns at once. On a miss, get(key, val) reads the document, and
        // getUserByDocument stores the user under this same key.
        ZenUser zenUser = ZenCache.get(cacheKey, ZenUser.class);
        if (zenUser != null) {
            return zenUser;
        }

        return get("_id", uid);
    }

    @Override
    public ZenUser getByName(String username) {
        if (Strings.isNullOrEmpty(username))
            return null;
        return get("username", username);
    }

    @Override
    public ZenUser getByMobile(String phone, int tagValue) {
        // Numbers that fail PatternKit.isPhone return null without a database read.
        if (!PatternKit.isPhone(phone))
            return null;
        return getByRelateId(phone, "mobile", tagValue);
    }

    /**
     * Returns the first document whose key field equals val, or null when none matches; unlike
     * getByRelateId, no tag check is applied.
     */
    private ZenUser get(String key, String val) {
        MongoCollection<Document> documentMongoCollection = MClient.getCollection(tableName);
        Bson condition = Filters.eq(key, val);
        FindIterable<Document> findIterable = documentMongoCollection.find(condition).limit(1);
        MongoCursor<Document> mongoCursor = findIterable.iterator();

        if (mongoCursor.hasNext()) {
            Document document = mongoCursor.next();
            mongoCursor.close();
            return getUserByDocument(document);
        }
        return null;
    }

    /**
     * Turns every remaining document into a full user, caching each one, then closes the cursor.
     */
    private List<ZenUser> select(MongoCursor<Document> mongoCursor) {
        List<ZenUser> users = new ArrayList<>();
        while (mongoCursor.hasNext()) {
            Document doc = mongoCursor.next();
            ZenUser user = getUserByDocument(doc);
            users.add(user);
        }
        mongoCursor.close();
        return users;
    }

    /**
     * Maps a document to a ZenUser and caches it under uid + "_user", so every lookup that reaches
     * this method refreshes the cache; mkey is not read.
     */
    private ZenUser getUserByDocument(Document doc) {
        ZenUser user = new ZenUser();
        user.setUid(doc.getString("_id"));
        user.setNick(doc.getString("nick"));
        user.setUnionId(doc.getString("union_id"));
        user.setTag( doc.getLong("tag"));
        user.setUsername( doc.getString("username"));
        user.setMobile(doc.getString("mobile"));
        user.setPwd(doc.getString("pwd"));
        user.setEmail(doc.getString("email"));
        String cacheKey = user.getUid() + cacheSuffix;
        // The ukey on the cached and returned user is the MD5 of the stored value.
        String ukey = EncryptKit.md5(doc.getString("ukey"));
        user.setUkey(ukey);
        ZenCache.set(cacheKey, user);
        return user;
    }

}
