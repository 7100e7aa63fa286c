package com.eldatra.dal;

import com.eldatra.domain.ZenUser;

import java.util.List;

/**
 * User lookups and updates keyed by uid. Lookups by union id or mobile also take an int tag filter.
 */
public interface IUserMapper {

	void insert(ZenUser user);

	void updateUionId(String unionId, String uid);

	void setTag(String uid, Long tag);

	void updateNick(String nick, String uid);

	void updateEmail(String email, String uid);

	ZenUser updateUkey(String uid);

	void cleanCache(String uid);

	void delete(String uid);

	void changePassword(String uid, String password);

	List<ZenUser> select(int page, int length);

	long count();

	List<ZenUser> search(String keyword,int size);

	boolean exist(String uid);

	boolean existByUnionId(String unionId,int tag);

	ZenUser getByUnionId(String unionId,int tag);

	ZenUser getByName(String name);

	ZenUser getByMobile(String mobile,int tag);

	ZenUser get(String id);

}
