package com.eldatra.dal;

import com.eldatra.domain.ZenUser;

import java.util.List;

/**
 * User lookups and updates keyed by uid. Lookups by union id or mobile also take an int tag or
 * type filter.
 */
public interface IUserMapper {

	void insert(ZenUser user);

	void updateUionId(String unionId, String uid);

	void setTag(String uid, Long tag);

	void updateNick(String nick, String uid);

	void updateEmail(String email, String uid);

	ZenUser updateUkey(String appName);

	void cleanCache(String appName);

	void delete(String appName);

	void changePassword(String uid, String password);

	List<ZenUser> select(int page, int length);

	long count();

	List<ZenUser> search(String keyword,int tag);

	boolean exist(String name);

	boolean existByUnionId(String unionId,int tag);

	ZenUser getByUnionId(String unionId,int tag);

	ZenUser getByName(String name);

	ZenUser getByMobile(String mobile,int type);

	ZenUser get(String id);

}
