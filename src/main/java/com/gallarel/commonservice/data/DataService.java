package com.gallarel.commonservice.data;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.BasicPage;

import commonj.sdo.DataObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

/**
 * The generic data service of the client: queries in HQL on the entity names of the mappings
 * (dynamic-map entities, handed out as DataObject records), native SQL, and load, save, update and
 * delete of records. Parameters are given in the order of the query's '?' marks. Each call runs in
 * its own Hibernate session and transaction on the session factory that Spring hands in.
 */
public class DataService {

	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private <T> T run(Function<Session, T> work) {
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			T result = work.apply(session);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			session.close();
		}
	}

	/** '?' marks outside of literals become the numbered marks ?1, ?2 ... that Hibernate binds */
	static String numberMarks(String query) {
		StringBuilder sb = new StringBuilder(query.length() + 8);
		boolean inLiteral = false;
		int n = 0;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			sb.append(c);
			if (c == '\'') {
				inLiteral = !inLiteral;
			} else if (c == '?' && !inLiteral
					&& (i + 1 >= query.length() || !Character.isDigit(query.charAt(i + 1)))) {
				sb.append(++n);
			}
		}
		return sb.toString();
	}

	private static void bind(Query query, Object[] params, Type[] types) {
		for (int i = 0; params != null && i < params.length; i++) {
			if (types != null && i < types.length && types[i] != null) {
				query.setParameter(i + 1, params[i], types[i]);
			} else {
				query.setParameter(i + 1, params[i]);
			}
		}
	}

	private static final Pattern FIRST_FROM = Pattern.compile("(?i)\\bfrom\\s+([\\w.$]+)");
	private static final Pattern NO_ALIAS = Pattern.compile("(?i)^(\\s*$|\\s+(where|order|group|having|join|inner|left|right)\\b|\\s*[,)])");
	private static final Pattern ALIAS_O = Pattern.compile("(?<![\\w.'])o\\.\\w");

	/**
	 * The queries name the record of a single-entity query "o" without declaring it: the first
	 * entity of a query that uses o. and declares no alias gets the alias o.
	 */
	static String defaultAlias(String hql) {
		if (!ALIAS_O.matcher(hql).find()) {
			return hql;
		}
		Matcher m = FIRST_FROM.matcher(hql);
		if (!m.find() || !NO_ALIAS.matcher(hql.substring(m.end(1))).find()) {
			return hql;
		}
		return hql.substring(0, m.end(1)) + " o" + hql.substring(m.end(1));
	}

	private Query hql(Session session, String hql, Object[] params) {
		Query query = session.createQuery(numberMarks(defaultAlias(hql)));
		bind(query, params, null);
		return query;
	}

	/** records come out as DataObject, rows of several items as Object[] of the converted items */
	private static Object out(Object value) {
		if (value instanceof EntityDataObject) {
			return value;
		}
		if (value instanceof Map && ((Map) value).containsKey(EntityDataObject.TYPE_KEY)) {
			return new EntityDataObject((Map<String, Object>) value);
		}
		if (value instanceof Object[]) {
			Object[] row = (Object[]) value;
			Object[] copy = new Object[row.length];
			for (int i = 0; i < row.length; i++) {
				copy[i] = out(row[i]);
			}
			return copy;
		}
		return value;
	}

	private static List outList(List list) {
		List result = new ArrayList(list.size());
		for (Iterator it = list.iterator(); it.hasNext();) {
			result.add(out(it.next()));
		}
		return result;
	}

	public DataObject load(String entityName, String id) {
		if (id == null) {
			return null;
		}
		return run(s -> (DataObject) out(s.get(entityName, id)));
	}

	public List queryList(String hql, Object[] params) {
		return run(s -> outList(hql(s, hql, params).list()));
	}

	/** the rows from the first one on, at most the given number */
	public List queryList2(String hql, Object[] params, int first, int max) {
		return run(s -> outList(hql(s, hql, params).setFirstResult(first).setMaxResults(max).list()));
	}

	/** the first row, or null */
	public Object queryObject(String hql, Object[] params) {
		return run(s -> {
			List list = hql(s, hql, params).setMaxResults(1).list();
			return list.isEmpty() ? null : out(list.get(0));
		});
	}

	/** the first value (a count, a maximum, a column), or null */
	public Object queryValue(String hql, Object[] params) {
		return queryObject(hql, params);
	}

	/** the page of rows from the row offset start, with the total count of the query */
	public Page queryPage(String hql, Object[] params, int start, int pageSize) {
		return run(s -> {
			long total = ((Number) hql(s, countQuery(hql), params).uniqueResult()).longValue();
			Query query = hql(s, hql, params).setFirstResult(Math.max(start, 0));
			if (pageSize > 0) {
				query.setMaxResults(pageSize);
			}
			List list = outList(query.list());
			return new BasicPage(list, start, pageSize, (int) total);
		});
	}

	static String countQuery(String hql) {
		String lower = hql.toLowerCase();
		int from = lower.indexOf("from ");
		String body = from < 0 ? hql : hql.substring(from);
		int order = body.toLowerCase().lastIndexOf("order by");
		if (order >= 0) {
			body = body.substring(0, order);
		}
		String select = lower.trim().startsWith("select") && from > 0 ? hql.substring(hql.toLowerCase().indexOf("select") + 6, from).trim() : null;
		if (select != null && select.toLowerCase().startsWith("distinct")) {
			return "select count(" + select + ") " + body;
		}
		return "select count(*) " + body;
	}

	public int executeUpdate(String hql, Object[] params) {
		return run(s -> hql(s, hql, params).executeUpdate());
	}

	public int executeDelete(String hql, Object[] params) {
		return executeUpdate(hql, params);
	}

	/** a native SQL statement; types (or null) name the Hibernate types of the parameters */
	public int executeSql(String sql, Object[] params, Type[] types) {
		return run(s -> {
			Query query = s.createNativeQuery(numberMarks(sql));
			bind(query, params, types);
			return query.executeUpdate();
		});
	}

	/** rows of a native SQL query: a value per row of one column, else an Object[] per row */
	public List querySqlList(String sql, Object[] params, Type[] types) {
		return run(s -> {
			Query query = s.createNativeQuery(numberMarks(sql));
			bind(query, params, types);
			return query.list();
		});
	}

	public Object querySqlValue(String sql, Object[] params, Type[] types) {
		List list = querySqlList(sql, params, types);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String entityName(DataObject obj) {
		String name = obj instanceof EntityDataObject ? ((EntityDataObject) obj).getEntityName() : null;
		if (name == null) {
			throw new IllegalArgumentException("the record names no entity");
		}
		return name;
	}

	/** puts each mapped property's value into the type its mapping declares */
	private void coerce(Session s, EntityDataObject obj) {
		ClassMetadata md = sessionFactory.getClassMetadata(obj.getEntityName());
		if (md == null) {
			throw new IllegalArgumentException("no mapping of entity " + obj.getEntityName());
		}
		String id = md.getIdentifierPropertyName();
		if (obj.containsKey(id) && obj.get(id) != null && "".equals(obj.get(id).toString().trim())) {
			obj.put(id, null);
		}
		String[] names = md.getPropertyNames();
		for (int i = 0; i < names.length; i++) {
			Object value = obj.get(names[i]);
			if (value != null) {
				obj.put(names[i], convert(value, md.getPropertyTypes()[i].getReturnedClass()));
			}
		}
	}

	static Object convert(Object value, Class type) {
		if (type.isInstance(value)) {
			return value;
		}
		String text = value instanceof Date ? null : value.toString().trim();
		if (type == String.class) {
			return value.toString();
		}
		if (type == Integer.class || type == Short.class || type == Long.class || type == Double.class
				|| type == BigDecimal.class || type == Float.class) {
			Number n;
			if (value instanceof Number) {
				n = (Number) value;
			} else if (value instanceof Boolean) {
				n = ((Boolean) value).booleanValue() ? 1 : 0;
			} else if (value instanceof Date) {
				n = ((Date) value).getTime();
			} else if (text.length() == 0) {
				return null;
			} else {
				n = new BigDecimal(text);
			}
			if (type == Integer.class) return Integer.valueOf(n.intValue());
			if (type == Short.class) return Short.valueOf(n.shortValue());
			if (type == Long.class) return Long.valueOf(n.longValue());
			if (type == Float.class) return Float.valueOf(n.floatValue());
			if (type == Double.class) return Double.valueOf(n.doubleValue());
			return new BigDecimal(n.toString());
		}
		if (type == Boolean.class) {
			if (value instanceof Number) {
				return Boolean.valueOf(((Number) value).intValue() != 0);
			}
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
		}
		if (Date.class.isAssignableFrom(type)) {
			long time;
			if (value instanceof Date) {
				time = ((Date) value).getTime();
			} else if (value instanceof Number) {
				time = ((Number) value).longValue();
			} else if (text.length() == 0) {
				return null;
			} else {
				time = (text.length() <= 10 ? java.sql.Timestamp.valueOf(text + " 00:00:00") : java.sql.Timestamp.valueOf(text)).getTime();
			}
			if (type == java.sql.Date.class) return new java.sql.Date(time);
			if (type == java.sql.Time.class) return new java.sql.Time(time);
			return new java.sql.Timestamp(time);
		}
		return value;
	}

	private static EntityDataObject record(DataObject obj) {
		entityName(obj);
		return (EntityDataObject) obj;
	}

	/** saves a new record; a generated id is set into the record */
	public Serializable save(DataObject obj) {
		EntityDataObject rec = record(obj);
		return run(s -> insert(s, rec));
	}

	public void saveBatch(List objs) {
		run(s -> {
			for (Iterator it = objs.iterator(); it.hasNext();) {
				insert(s, record((DataObject) it.next()));
			}
			return null;
		});
	}

	private Serializable insert(Session s, EntityDataObject rec) {
		coerce(s, rec);
		return s.save(rec.getEntityName(), rec);
	}

	public void update(DataObject obj) {
		EntityDataObject rec = record(obj);
		run(s -> {
			coerce(s, rec);
			s.update(rec.getEntityName(), rec);
			return null;
		});
	}

	/** saves the record when its id is empty or not stored yet, else updates it */
	public void saveOrUpdate(DataObject obj) {
		EntityDataObject rec = record(obj);
		run(s -> {
			coerce(s, rec);
			String idName = sessionFactory.getClassMetadata(rec.getEntityName()).getIdentifierPropertyName();
			Serializable id = (Serializable) rec.get(idName);
			if (id == null || s.get(rec.getEntityName(), id) == null) {
				s.save(rec.getEntityName(), rec);
			} else {
				s.clear();
				s.update(rec.getEntityName(), rec);
			}
			return null;
		});
	}

	public void delete(DataObject obj) {
		EntityDataObject rec = record(obj);
		run(s -> {
			coerce(s, rec);
			s.delete(rec.getEntityName(), rec);
			return null;
		});
	}

	/**
	 * Records are handed out detached from any session already, so a changed copy is saved as a new
	 * record once its id is cleared.
	 */
	public void detach(DataObject obj) {
	}
}
