/*
 * Converts an arbitrary object into JMX open data. create seeds a one-slot array, and map fills
 * that slot while returning the matching OpenType. Simple wrapper types, strings, big numbers,
 * dates, object names and existing composite or tabular data are stored unchanged. Any other
 * object is read as a JavaBean: each readable property is mapped recursively into its own slot of
 * an items array, and the results are packed into a CompositeDataSupport whose type is named after
 * the object's full class name. Nested beans therefore become nested CompositeData.
 */
package com.ralvibex.runtime.core.jmx;

import com.ralvibex.runtime.BaseException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import org.apache.commons.beanutils.BeanUtilsBean;

public class CompositeDataFactory {

	public static void main(String[] args) throws OpenDataException {

	}

	/**
	 * A null value gives null. A simple value such as an Integer or a String fails the cast with
	 * ClassCastException, because only the bean branch or an existing CompositeData leaves a
	 * CompositeData in results[0].
	 */
	public CompositeData create(Object value) throws OpenDataException {
		Object[] results = new Object[1];
		this.map(value, results, 0);
		return (CompositeData) results[0];
	}

	/**
	 * Writes the converted form of value into results[index] and returns its open type. Callers
	 * read the slot afterwards, which lets the bean branch pass its own items array as the output
	 * for each property.
	 */
	private OpenType<?> map(Object value, Object[] results, int index)
			throws OpenDataException {
		// 得到待转化对象的类型
		if (value == null) {
			results[index] = value;
			return SimpleType.VOID;
		}
		Class<?> clazz = value.getClass();

		// The wrapper and String checks use isAssignableFrom, but the BigDecimal, BigInteger, Date
		// and ObjectName checks need an exact class match. So a subclass of Date such as
		// java.sql.Timestamp falls through to the bean branch.
		if (Void.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.VOID;
		} else if (Boolean.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.BOOLEAN;
		} else if (Character.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.CHARACTER;
		} else if (Byte.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.BYTE;
		} else if (Short.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.SHORT;
		} else if (Integer.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.INTEGER;
		} else if (Long.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.LONG;
		} else if (Float.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.FLOAT;
		} else if (Double.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.DOUBLE;
		} else if (String.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return SimpleType.STRING;
		} else if (BigDecimal.class == clazz) {
			results[index] = value;
			return SimpleType.BIGDECIMAL;
		} else if (BigInteger.class == clazz) {
			results[index] = value;
			return SimpleType.BIGINTEGER;
		} else if (Date.class == clazz) {
			results[index] = value;
			return SimpleType.DATE;
		} else if (ObjectName.class == clazz) {
			results[index] = value;
			return SimpleType.OBJECTNAME;
		} else if (CompositeData.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return ((CompositeData) value).getCompositeType();
		} else if (TabularData.class.isAssignableFrom(clazz)) {
			results[index] = value;
			return ((TabularData) value).getTabularType();
		} else {
			// 不需要处理继承类 完全基于简单的JavaBean
			PropertyDescriptor[] props = BeanUtilsBean.getInstance()
					.getPropertyUtils().getPropertyDescriptors(value);
			// The descriptors are copied into an ArrayList because Arrays.asList is fixed-size and
			// the filter below removes entries through the iterator. The class property that comes
			// from getClass is dropped so that it is not turned into a nested item.
			List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>(
					Arrays.asList(props));
			for (Iterator<PropertyDescriptor> each = list.iterator(); each
					.hasNext();) {
				PropertyDescriptor prop = each.next();
				// A property without a getter, such as a setter alone, has nothing to read.
				if ("class".equals(prop.getName()) || prop.getReadMethod() == null) {
					each.remove();
				}
			}
			props = list.toArray(new PropertyDescriptor[0]);
			String[] itemNames = new String[props.length];
			String[] itemDescriptions = new String[props.length];
			OpenType[] itemTypes = new OpenType[props.length];
			Object[] items = new Object[props.length];
			for (int i = 0; i < props.length; i++) {
				itemNames[i] = props[i].getName();
				// CompositeType rejects null or empty descriptions, so every item and the type
				// itself get the placeholder "none".
				itemDescriptions[i] = "none";
				try {
					// Getter failures are rethrown as BaseException. InvocationTargetException is
					// unwrapped so that the getter's own exception becomes the cause.
					items[i] = props[i].getReadMethod().invoke(value);
				} catch (IllegalAccessException e) {
					throw new BaseException(e);
				} catch (InvocationTargetException e) {
					throw new BaseException(e.getCause());
				}
				// The recursive call may overwrite items[i] with its converted form, for example a
				// nested bean with its CompositeData, which keeps each item's value and type in
				// step.
				itemTypes[i] = map(items[i], items, i);
			}
			// An OpenDataException from building the type or the data propagates to the caller of
			// create.
			CompositeType compositeType = new CompositeType(clazz.getName(),
					"none", itemNames, itemDescriptions, itemTypes);
			CompositeDataSupport compositeData = new CompositeDataSupport(
					compositeType, itemNames, items);
			results[index] = compositeData;
			return compositeType;
		}
	}

}
