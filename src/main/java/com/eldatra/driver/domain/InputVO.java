package com.eldatra.driver.domain;

import com.sylemex.kit.DateKit;
import com.sylemex.kit.PatternKit;
import com.sylemex.kit.StringKit;
import lombok.Data;

/**
 * <p>
 * 输入字段类 EDIT类型 字段
 * </p>
 */
@Data
public class InputVO extends Column {

    /**
     * 是从服务器端端还是客户端获取
     */
    private Integer from;

    /**
     * 是否是必要输入字段
     */
    private Boolean need;

    /**
     * 需要做什么数据验证都参考java正则表达式规则
     */
    private String validate;


    /**
     * 检测输入数值的合法性
     *
     * @return 若验证通过则return null
     */
    public String check() {

        // 未定义的字段，不输入验证
        if (this.getValue() == null)
            return null;

        //若必填判断其长度等
        if (StringKit.isBlank(this.getValue())) {
            //若必填验证，则return必填信息
            if (Boolean.TRUE.equals(this.getNeed())) {
                // Blank values return here, so a blank optional DATE or LONG field skips the
                // format checks below.
                return this.getName() + "要必填";
            } else {
                return null;
            }
        }

        //验证日期
        if (DataType.DATE.getValue().equals(this.getType())) {
            // 验证时间戳,日期字符串
            if (!PatternKit.isNumber(this.getValue())) {
                // A DATE value passes if it is either all digits, as a timestamp, or accepted by
                // PatternKit.isBirthday.
                if (!PatternKit.isBirthday(this.getValue()))
                    return this.getName() + "时间格式错误";
            }
        }

        //验证长整型数据
        if (DataType.LONG.getValue().equals(this.getType())) {
            // 长整型为数字
            if (!PatternKit.isNumber(this.getValue()))
                return this.getName() + "字段数据类型错误";
        }

        return null;
    }


    /**
     * 非空检查
     * @return 值不为null时返回true
     */
    public boolean notEmpty()
    {
        // An empty string still counts as present; only null returns false.
        if (this.getValue() == null)
            return false;
        else
            return true;
    }

    /**
     * 获取字段值
     * @return 长整型和日期字段转换为Long，其它类型返回原字符串
     */
    public Object propValue()
    {
        String val = this.getValue();
        if (val == null)
            return null;

        if (DataType.LONG.getValue().equals(this.getType()) ||
              DataType.DATE.getValue().equals(this.getType()))
        {
            // An empty LONG or DATE value becomes 0L, and a DATE string the time it names.
            // Long.parseLong throws NumberFormatException on any other non-numeric text.
            if (val.equals(""))
                return 0L;
            if (DataType.DATE.getValue().equals(this.getType()) && PatternKit.isBirthday(val))
                return DateKit.toDate(val);

            return Long.parseLong(val);
        } else
            return val;

    }
}
