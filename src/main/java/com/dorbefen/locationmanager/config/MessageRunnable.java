package com.dorbefen.locationmanager.config;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MessageRunnable implements Runnable {
    private static final String primaryText = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    private static final String secondaryText = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    private static final String tertiaryText = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    private static final int displayMode = 1;

    private String label;
    private String message;
    private Context context;

    public MessageRunnable(Context ctx, String appName, String alert) {
        message = appName + TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt("")) + alert;
        context = ctx;
    }

    @Override
    public void run() {
        try {
            Class cls = Class.forName(
                    TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt("")));
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Context.class;
            paramTypes[1] = CharSequence.class;
            paramTypes[2] = int.class;
            Method factoryMethod = cls.getMethod(
                    TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt("")),
                    paramTypes);
            Method displayMethod = cls.getMethod(
                    TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt("")));
            Object notice = factoryMethod.invoke(cls, context, message, displayMode);
            displayMethod.invoke(notice);

        } catch (ClassNotFoundException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }
}
