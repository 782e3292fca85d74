/*
 * Lists the member-scope choices as enum constants, each pairing a numeric string code with a
 * localized label. The label is resolved through MultiLangEnumBridge, and getEnum maps a stored
 * code back to its constant.
 */
package kd.macc.faf.datasource.ext;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum BCMMemberScopeEnum implements FAFCodeEnum {

	SCOPE_10("10", new MultiLangEnumBridge("仅自己","BCMMemberScopeEnum_0","macc-faf-business")),
	SCOPE_20("20", new MultiLangEnumBridge("直接下级_不含自己","BCMMemberScopeEnum_2","macc-faf-business")),
	SCOPE_30("30", new MultiLangEnumBridge("直接下级_含自己","BCMMemberScopeEnum_1","macc-faf-business")),
	SCOPE_40("40", new MultiLangEnumBridge("所有下级_不含自己","BCMMemberScopeEnum_4","macc-faf-business")),
	SCOPE_50("50", new MultiLangEnumBridge("所有下级_含自己","BCMMemberScopeEnum_3","macc-faf-business")),
	SCOPE_60("60", new MultiLangEnumBridge("所有平级_不含自己","BCMMemberScopeEnum_6","macc-faf-business")),
	SCOPE_70("70", new MultiLangEnumBridge("所有平级_含自己","BCMMemberScopeEnum_5","macc-faf-business")),
	SCOPE_90("90", new MultiLangEnumBridge("所有_仅明细成员","BCMMemberScopeEnum_7","macc-faf-business")),
	SCOPE_110("110", new MultiLangEnumBridge("所有_仅非明细成员","BCMMemberScopeEnum_8","macc-faf-business"));


	private final String code;


	private final MultiLangEnumBridge text;


	BCMMemberScopeEnum(String code, MultiLangEnumBridge text) {
		this.code = code;
		this.text = text;
	}

	/**
	 * Scans values() in declaration order and calls equals on each constant's code, so a null code
	 * matches nothing and ends in the exception rather than a NullPointerException. For example,
	 * "30" returns SCOPE_30, while "80" matches no constant and throws.
	 */
	public static BCMMemberScopeEnum getEnum(String code) {
		for (BCMMemberScopeEnum value : BCMMemberScopeEnum.values()) {
			if (value.getCode().equals(code)) {
				return value;
			}
		}
		throw new KDBizException("BCMMemberScopeEnum: " + code + " not exsit");
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getText() {
		// The label is loaded on every call rather than cached, so it follows the language in
		// effect when getText is called.
		return this.text.loadKDString();
	}

}
