/*
 * Calls a method found by class name and method name through reflection, with access checks turned
 * off, and returns its result. Only a null or empty name throws. Any lookup or invocation failure
 * is printed and returns null, which callers cannot tell apart from a method that returned null.
 */
package com.quatevia.barcode;

import java.lang.reflect.Method;

public class ReflectionInvoker {

    /**
     * 通过反射调用Android内部类的方法
     *
     * @param className  类名
     * @param targetObj  target object
     * @param methodName  方法名称
     * @param objs  方法参数
     */
    public static Object invokeMethod(String className,Object targetObj,String methodName,Object... objs){
        if(className==null||className.equals("")){
            throw new IllegalArgumentException("className 不能为空");
        }
        if(methodName==null||methodName.equals("")){
            throw new IllegalArgumentException("methodName不能为空");
        }
        Object result=null;
        try {
            Class<?> clazz=Class.forName(className);
            // A call with no trailing arguments passes an empty array, so this branch also handles
            // zero-argument methods. Parameter types come from the arguments' runtime classes, and
            // only methods declared on that exact class are found, so an Integer argument matches
            // an Integer parameter, not an int.
            if(objs!=null){
                Class[] paramClazz=new Class[objs.length];
                for(int i=0;i<objs.length;i++){
                    paramClazz[i]=objs[i].getClass();
                }
                Method method = clazz.getDeclaredMethod(methodName,paramClazz);
                method.setAccessible(true);
                result=method.invoke(targetObj, objs);
            }else{
                Method method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                result=method.invoke(targetObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;

    }


}
