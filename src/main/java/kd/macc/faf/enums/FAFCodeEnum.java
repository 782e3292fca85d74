/*
 * Contract for enums that expose both a code and a display text.
 */
package kd.macc.faf.enums;

/**
 * 带编码及文本的枚举
 */
public interface FAFCodeEnum {

    String getCode();

    String getText();
}
