package com.draronex.diagnostic.fwcom.print;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Builds the layout and write result callbacks of a PrintDocumentAdapter as stand-ins that pass
 * every callback method to an InvocationHandler, the way a java.lang.reflect.Proxy would (the
 * callbacks are abstract classes, so Proxy itself cannot make them). The handler receives the
 * callback object, the callback class's Method and the arguments.
 */
public class PrintPdfHelper {

    private PrintPdfHelper() {
    }

    /**
     * @param dexCacheDir cache directory for generated proxy classes; the callbacks here are
     *                    ordinary subclasses, so nothing is written to it
     */
    public static PrintDocumentAdapter.LayoutResultCallback getLayoutResultCallback(final InvocationHandler invocationHandler, File dexCacheDir) {
        return new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                dispatch(invocationHandler, this, PrintDocumentAdapter.LayoutResultCallback.class, "onLayoutFinished",
                        new Class<?>[]{PrintDocumentInfo.class, boolean.class}, info, changed);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                dispatch(invocationHandler, this, PrintDocumentAdapter.LayoutResultCallback.class, "onLayoutFailed",
                        new Class<?>[]{CharSequence.class}, error);
            }

            @Override
            public void onLayoutCancelled() {
                dispatch(invocationHandler, this, PrintDocumentAdapter.LayoutResultCallback.class, "onLayoutCancelled",
                        new Class<?>[0]);
            }
        };
    }

    /**
     * @param dexCacheDir see getLayoutResultCallback
     */
    public static PrintDocumentAdapter.WriteResultCallback getWriteResultCallback(final InvocationHandler invocationHandler, File dexCacheDir) {
        return new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                dispatch(invocationHandler, this, PrintDocumentAdapter.WriteResultCallback.class, "onWriteFinished",
                        new Class<?>[]{PageRange[].class}, (Object) pages);
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                dispatch(invocationHandler, this, PrintDocumentAdapter.WriteResultCallback.class, "onWriteFailed",
                        new Class<?>[]{CharSequence.class}, error);
            }

            @Override
            public void onWriteCancelled() {
                dispatch(invocationHandler, this, PrintDocumentAdapter.WriteResultCallback.class, "onWriteCancelled",
                        new Class<?>[0]);
            }
        };
    }

    /**
     * Checked exceptions of the handler come out wrapped in UndeclaredThrowableException, as from
     * a Proxy.
     */
    private static void dispatch(InvocationHandler handler, Object callback, Class<?> type, String name,
                                 Class<?>[] parameterTypes, Object... args) {
        try {
            handler.invoke(callback, type.getMethod(name, parameterTypes), args.length == 0 ? null : args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
    }
}
