/*
 * Turns resource names written as R.type.name into numeric ids at runtime. It does this either
 * through Resources.getIdentifier or by reading static fields of the app's generated R class by
 * reflection. Names that cannot be resolved give 0 or an empty array.
 */
package com.solnomex.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceHelper {

    /**
     * 获取资源文件的id
     * 格式为 R.type.itemName，例如:R.string.xxx
     */
    public static int getIdentifier(Context context, String res) {
        if (res != null) {
            // The limit of 3 keeps any further dots in the name: R.style.Dialog_tt gives type
            // style and name Dialog_tt, while R.style.A.B gives name A.B. A null name or one with
            // fewer than three parts yields 0.
            String[] arr = res.split("\\.", 3);
            if (arr.length == 3) {
               return context.getResources().getIdentifier(arr[2], arr[1], context.getPackageName());
            }
        }
        return 0;
    }

    /**
     * 获取数组资源文件的id
     * 格式为 R.type.itemName
     */
    public static int[] getResouceArray(Context context,String res){
        String[] arr = res.split("\\.", 3);
        if(arr.length  == 3){
            Object id = getResourceId(context, arr[2], arr[1]);
            if(id == null){
                return new int[0];
            }
            // The field found must hold an int[], as styleable arrays do; unlike getIdentifier,
            // res must not be null here.
            return (int[]) id;
        }else{
            return new int[0];
        }
    }


    /**
     * 获取指定的资源id ，默认以 R.type.itemName 格式解析
     *
     * @param context
     * @param itemName 资源项
     * @return int
     */
    public static int getResource(Context context, String itemName) {
        int id = 0;
        String[] arr=itemName.split("\\.", 3);
        if(arr.length  == 3){
            Object ids = getResourceId(context, arr[2], arr[1]);
            id= ids == null ? 0 : (int) ids;
        }
        return id;
    }

    /**
     * 通过包名查找到所用Class的所有属性，根据属性名和所在的Wrap类名称获取指定的属性值
     *
     * @param context
     * @param name
     * @param type
     * @return Object
     */
    private static Object getResourceId(Context context, String name, String type) {
        Object resourceId = null;
        String rClass = context.getPackageName() + ".R";
        try {
            Class<?> forName = Class.forName(rClass);
            Class<?>[] classes = forName.getClasses();
            // Only the first nested class whose simple name equals type is searched, and the first
            // field with the given name is read statically. Errors such as a missing R class are
            // printed and give null.
            for (Class<?> aclass : classes) {
                if (aclass.getSimpleName().equals(type)) {
                    Field[] fields = aclass.getFields();
                    for (Field field : fields) {
                        if (field.getName().equals(name)) {
                            resourceId = field.get(null);
                            break;
                        }
                    }
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceId;
    }
}
