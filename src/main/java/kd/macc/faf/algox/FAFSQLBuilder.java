/*
 * Collects column/value pairs, where conditions, join conditions, bind types and bind values in
 * insertion order, then renders them as insert, update, select, left-join select or delete SQL
 * text. Calls chain, and the render methods only read state, so they can be called repeatedly.
 * getRowMeta pairs the placeholder columns with the recorded DataTypes so that a row-based batch
 * output can bind them. The params list is kept apart and is used by none of the render methods.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FAFSQLBuilder {

	private final String tableNumber;

	/**
	 * Maps each column to its value expression and is shared by the insert and set methods; the
	 * value is "?" for a placeholder or raw SQL text. Being a LinkedHashMap, it fixes the column
	 * order of the rendered SQL, and a repeated key keeps its first position.
	 */
	private final LinkedHashMap<String, String> kvMap;

	/**
	 * Maps each column to the rest of its condition, starting with the operator, e.g. " = ? " or "
	 * in (1,2) "; entries are joined with " and ".
	 */
	private final LinkedHashMap<String, String> whereMap;

	/**
	 * Types are appended in call order, only by the overloads that take a DataType, and are
	 * matched by position to getRowMeta's field names.
	 */
	private final List<DataType> dataTypes;

	private final List<Object> params;

	/**
	 * Maps each joined table to its ON fragments, each already carrying its connective.
	 */
	private LinkedHashMap<String, List<String>> leftJoinOnMap;

	public FAFSQLBuilder(String tableNumber) {
		this.tableNumber = tableNumber;
		this.kvMap = new LinkedHashMap<>(10);
		this.whereMap = new LinkedHashMap<>(10);
		this.dataTypes = new ArrayList<>(10);
		this.params = new ArrayList<>(10);
		this.leftJoinOnMap = new LinkedHashMap<>(10);
	}

	public Object[] getParams() {
		return params.toArray();
	}

	public FAFSQLBuilder params(Object... objects) {
		params.addAll(Arrays.asList(objects));
		return this;
	}

	public FAFSQLBuilder addParams(Collection<?> objects) {
		params.addAll(objects);
		return this;
	}

	public FAFSQLBuilder insert(String... ks) {
		for (String k : ks) {
			this.kvMap.put(k, "?");
		}
		return this;
	}

	public FAFSQLBuilder insert(String k, DataType dataType) {
		this.kvMap.put(k, "?");
		this.dataTypes.add(dataType);
		return this;
	}

	public FAFSQLBuilder insert(String k, String v) {
		this.kvMap.put(k, v);
		return this;
	}

	/**
	 * Embeds v as a quoted literal, so no bind value is needed: insertV("fname", "abc") maps fname
	 * to 'abc'.
	 */
	public FAFSQLBuilder insertV(String k, String v) {
		this.kvMap.put(k, "'" + v + "'");
		return this;
	}

	public FAFSQLBuilder set(String... ks) {
		for (String k : ks) {
			this.kvMap.put(k, "?");
		}
		return this;
	}

	public FAFSQLBuilder set(String k, DataType dataType) {
		this.kvMap.put(k, "?");
		this.dataTypes.add(dataType);
		return this;
	}

	public FAFSQLBuilder set(String k, String v) {
		this.kvMap.put(k, v);
		return this;
	}

	/**
	 * Adds nothing; it only lets a chain read like SQL.
	 */
	public FAFSQLBuilder where() {
		return this;
	}

	public FAFSQLBuilder where(String k) {
		this.whereMap.put(k, " = ? ");
		return this;
	}

	public FAFSQLBuilder whereNotEq(String k) {
		this.whereMap.put(k, " != ? ");
		return this;
	}

	public FAFSQLBuilder where(String k, DataType dataType) {
		this.whereMap.put(k, " = ? ");
		this.dataTypes.add(dataType);
		return this;
	}

	/**
	 * v goes into the SQL as written, so a string value must carry its own quotes.
	 */
	public FAFSQLBuilder where(String k, String v) {
		this.whereMap.put(k, " = " + v);
		return this;
	}

	public FAFSQLBuilder eq(String k, String v) {
		this.whereMap.put(k, " = " + v);
		return this;
	}

	public FAFSQLBuilder eq(String k, DataType dataType) {
		this.whereMap.put(k, " = ? ");
		this.dataTypes.add(dataType);
		return this;
	}

	/**
	 * Builds inSize placeholders without recording types: inSize 3 gives " in (?,?,?) ".
	 */
	public FAFSQLBuilder wherein(String k, int inSize) {
		String[] strs = new String[inSize];
		Arrays.fill(strs, "?");
		this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
		return this;
	}

	public FAFSQLBuilder in(String k, int inSize) {
		String[] strs = new String[inSize];
		Arrays.fill(strs, "?");
		this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
		return this;
	}

	/**
	 * Renders a half-open range with two placeholders, hence two types: betweenAnd("fdate", t)
	 * renders "fdate >= ? and fdate < ? ".
	 */
	public FAFSQLBuilder betweenAnd(String k, DataType dataType) {
		this.whereMap.put(k, " >= ? and " + k + " < ? ");
		this.dataTypes.add(dataType);
		this.dataTypes.add(dataType);
		return this;
	}

	public FAFSQLBuilder largeEquals(String k, DataType dataType) {
		this.whereMap.put(k, " >= ?");
		this.dataTypes.add(dataType);
		return this;
	}

	public FAFSQLBuilder lessThan(String k, DataType dataType) {
		this.whereMap.put(k, " < ? ");
		this.dataTypes.add(dataType);
		return this;
	}

	public FAFSQLBuilder type(DataType dataType) {
		this.dataTypes.add(dataType);
		return this;
	}

	/**
	 * Values are inlined through their toString form and left unquoted: wherein("fid", 1, 2)
	 * renders "fid in (1,2) ".
	 */
	public FAFSQLBuilder wherein(String k, Object... vs) {
		String collect = Arrays.stream(vs).map(o -> o + "").collect(Collectors.joining(","));
		this.whereMap.put(k, " in (" + collect + ") ");
		return this;
	}

	public FAFSQLBuilder in(String k, Object... vs) {
		String collect = Arrays.stream(vs).map(o -> o + "").collect(Collectors.joining(","));
		this.whereMap.put(k, " in (" + collect + ") ");
		return this;
	}

	public FAFSQLBuilder leftJoin(String tableNumber, String leftField, String rightField, String correlate) {
		List<String> onParamList = this.leftJoinOnMap.get(tableNumber);
		if (onParamList == null) {
			onParamList = new ArrayList<>(10);
		}
		StringBuilder sb = new StringBuilder();
		// correlate is the text placed before the condition, such as "and " for a second condition
		// on the same table; the fragments are later joined with spaces.
		sb.append(correlate).append(leftField).append(" = ").append(rightField);
		onParamList.add(sb.toString());
		this.leftJoinOnMap.put(tableNumber, onParamList);
		return this;
	}

	public String toInsertSQL() {
		StringBuilder builder = new StringBuilder("insert into ");
		builder.append(tableNumber);
		builder.append('(');
		// For example, insert("fid", "fname") on table T renders "insert into T(fid,fname)
		// values(?,?)".
		String collect = String.join(",", this.kvMap.keySet());
		builder.append(collect);
		builder.append(')');
		builder.append(" values(");
		String endStr = String.join(",", this.kvMap.values());
		builder.append(endStr);
		builder.append(')');
		return builder.toString();
	}

	public String toUpdateSQL() {
		StringBuilder builder = new StringBuilder("update ");
		builder.append(tableNumber);
		builder.append(" set ");
		String setSQL = this.kvMap.entrySet().stream().map(entry -> entry.getKey() + " = " + entry.getValue())
				.collect(Collectors.joining(","));
		builder.append(setSQL);
		// " where " is always written, so at least one condition is needed for valid SQL. For
		// example, set("dimhash") with where("id") gives "update T set dimhash = ? where id = ? ".
		builder.append(" where ");
		String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue())
				.collect(Collectors.joining(" and "));
		builder.append(whereSQL);
		return builder.toString();
	}

	public String toSelectSQL(String selectFields) {
		StringBuilder builder = new StringBuilder("select ");
		builder.append(selectFields);
		builder.append(" from ");
		builder.append(tableNumber);
		builder.append(" where ");
		String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue())
				.collect(Collectors.joining(" and "));
		builder.append(whereSQL);
		return builder.toString();
	}

	public String toLeftJoinSelectSQL(String prefix, String entityNumber, String... selectFields) {
		StringBuilder builder = new StringBuilder("select ");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		int i = 0;
		for (String selectField : selectFields) {
			// distinct is written once, before the first field.
			if (i == 0) {
				builder.append(" distinct ");
			}
			// Each field name is mapped through the entity metadata to its column alias under
			// prefix, then renamed back to the field name: prefix "a" and field "org" give
			// "a.<alias> as org".
			builder.append(prefix).append('.').append(entityType.getProperty(selectField).getAlias()).append(" as ")
					.append(selectField);
			// The post-increment compares the old index, so a comma follows every field but the
			// last.
			if (i++ < selectFields.length - 1) {
				builder.append(',');
			}
		}
		builder.append(" from ");
		builder.append(tableNumber);

		for (Map.Entry<String, List<String>> leftJoin : this.leftJoinOnMap.entrySet()) {
			builder.append(" left join ").append(leftJoin.getKey()).append(" on ")
					.append(String.join(" ", leftJoin.getValue()));
		}

		builder.append(" where ");
		String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue())
				.collect(Collectors.joining(" and "));
		builder.append(whereSQL);
		return builder.toString();
	}

	public String toDeleteSQL() {
		StringBuilder builder = new StringBuilder("delete from ");
		builder.append(tableNumber);
		builder.append(" where ");
		String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue())
				.collect(Collectors.joining(" and "));
		builder.append(whereSQL);
		return builder.toString();
	}

	public RowMeta getRowMeta() {
		ArrayList<String> arrayList = new ArrayList<>(kvMap.size() + whereMap.size());
		for (Map.Entry<String, String> entry : this.kvMap.entrySet()) {
			// Only entries with a placeholder become fields: set columns first, then where
			// columns, which is the order the placeholders appear in toUpdateSQL.
			if (entry.getValue().contains("?")) {
				arrayList.add(entry.getKey());
			}
		}
		for (Map.Entry<String, String> entry : this.whereMap.entrySet()) {
			if (entry.getValue().contains("?")) {
				arrayList.add(entry.getKey());
			}
		}
		// Field names and types are paired by position, so the DataType-taking calls must be made
		// in the same order as the placeholder columns.
		return new RowMeta(arrayList.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
	}

}
