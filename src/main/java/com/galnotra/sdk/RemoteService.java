/*
 * Defines the main-to-SDK-process call interface, with reflective marshalling in place of
 * generated binder code. For a remote binder, RemoteServiceStub.asInterface returns a dynamic
 * proxy, and BinderCodec.call turns each proxy call into a synchronous transaction. On the SDK
 * side, RemoteServiceStub.onTransact hands the transaction to BinderCodec.dispatch, which rebuilds
 * the arguments and invokes the same method on the stub subclass. Both ends must be built from
 * identical declarations, because transaction codes come from sorting the method signatures.
 */
package com.galnotra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主进程调用 SDK 进程（:lilith_sdk）的接口（AIDL 风格）。服务端为 {@link SdkRemoteProxy}，由
 * base.service.SDKRemoteService 在 onBind 时返回；主进程用 {@link RemoteServiceStub#asInterface(IBinder)} 取得。
 */
public interface RemoteService extends IInterface {

    /**
     * Written as the interface token of every transaction and checked by dispatch, so both
     * processes must use the same string.
     */
    String DESCRIPTOR = "com.galnotra.sdk.RemoteService";

    /**
     * Source order of these methods is irrelevant: BinderCodec numbers them by sorted generic
     * signature, so adding, removing, renaming or retyping any method shifts the codes of every
     * method sorting after it.
     */
    void clearAutoLogin() throws RemoteException;

    void closeSDKUI() throws RemoteException;

    void consumeGoods(String[] successList, String[] failList) throws RemoteException;

    void delAccountDev() throws RemoteException;

    void generateQRCode(int size, int requestId) throws RemoteException;

    /**
     * The list is read back by Parcel.readValue, so the caller receives an ArrayList built from
     * the reply.
     */
    List<String> getUnHandledTransactions() throws RemoteException;

    void initReportCenter() throws RemoteException;

    void initSDKConfig(String name) throws RemoteException;

    boolean isCurrentUserNewReg() throws RemoteException;

    void killSDKProcess(long delay) throws RemoteException;

    void log(String key, String content, Map<String, String> properties) throws RemoteException;

    void logException(long threadId, String threadName, Bundle data) throws RemoteException;

    void onActivityCreated(Bundle data) throws RemoteException;

    void onActivityPaused(Bundle data) throws RemoteException;

    void onActivityResumed(Bundle data) throws RemoteException;

    void onActivityStarted(Bundle data) throws RemoteException;

    void onActivityStopped(Bundle data) throws RemoteException;

    void onNewIntent(Bundle data) throws RemoteException;

    void openVipMode(boolean state) throws RemoteException;

    Bundle queryCurrentUser() throws RemoteException;

    Bundle queryCurrentUserInfo() throws RemoteException;

    void refreshUnHandledPurchase() throws RemoteException;

    void report(String tag, String event, String[] extraInfos) throws RemoteException;

    /**
     * The overloads get separate codes because their generic signatures differ in their parameter
     * lists.
     */
    void report(int arrayKey, String tag, String event, String[] extraInfos) throws RemoteException;

    void reportBeginLogin(int channel, String uid) throws RemoteException;

    void reportDownload(String tag, int versionCode, String versionName, String downloadPath, boolean isSuc) throws RemoteException;

    void reportEndLogin(int code, String err, String errCode, boolean isSuc) throws RemoteException;

    void reportGetVersion() throws RemoteException;

    void reportInit() throws RemoteException;

    void reportJson(int type, String event, String json) throws RemoteException;

    void reportPayFailed() throws RemoteException;

    void reportPaySuccess() throws RemoteException;

    void reportPrePay() throws RemoteException;

    void reportRoleInfo(int type, Bundle data) throws RemoteException;

    void reportTraceLog(String tag, int level, String msg) throws RemoteException;

    void reportWithRevenue(String tag, String event, String label, double amount, String[] extraInfos) throws RemoteException;

    void reportWithRevenue(int arrayKey, String tag, String event, String label, double amount, String[] extraInfos) throws RemoteException;

    void setAudit(boolean audit) throws RemoteException;

    void setInitConfig(Bundle config) throws RemoteException;

    void setLocale(String language, String country) throws RemoteException;

    void setOrientation(int orientation) throws RemoteException;

    void startInit() throws RemoteException;

    void startNetworkDiagnose(String tag, String url) throws RemoteException;

    /**
     * On the receiving side, dispatch wraps the incoming binder back into a RemoteCallback; when
     * both ends share a process, that is the original object.
     */
    String registerCallback(RemoteCallback callback) throws RemoteException;

    void setDefaultLoginBackground(int resId) throws RemoteException;

    void setPayNotifyUrl(String notifyUrl) throws RemoteException;

    void unsupportedBundleCall(Bundle bundle, RemoteCallback callback) throws RemoteException;

    void unsupportedArrayCall(String type, String[] items, RemoteCallback callback) throws RemoteException;

    void unsupportedArraysCall(String[] first, String[] second) throws RemoteException;

    void unsupportedStringIntCallB(String value, int number, RemoteCallback callback) throws RemoteException;

    boolean unsupportedNoArg() throws RemoteException;

    boolean unsupportedStringQuery(String value) throws RemoteException;

    void unsupportedCallbackC(RemoteCallback callback) throws RemoteException;

    void unsupportedCallbackD(RemoteCallback callback) throws RemoteException;

    /**
     * Binder side of the service (the SDK process).
     */
    abstract class RemoteServiceStub extends Binder implements RemoteService {

        /**
         * Attaching under DESCRIPTOR makes asInterface hand this object directly to callers in the
         * same process, with no Parcel involved.
         */
        public RemoteServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object itself when the binder lives in this process, otherwise a proxy that
         * forwards each call through the binder.
         */
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            // A binder from another process has no local interface and gets a marshalling proxy.
            return BinderCodec.proxy(binder, DESCRIPTOR, RemoteService.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unclaimed codes fall through to Binder's default handling.
            if (BinderCodec.dispatch(this, DESCRIPTOR, RemoteService.class, code, data, reply)) {
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Marshalling shared by RemoteService and RemoteCallback: a call becomes transaction
     * (index of the method + 1) with each argument written by Parcel.writeValue; callbacks travel as
     * their binders.
     */
    final class BinderCodec {

        private static final String TAG = "BinderCodec";

        /**
         * Sorted method table per interface. Two threads may both build it on first use, but both
         * sorts give the same order, so either stored array is correct.
         */
        private static final Map<Class<?>, Method[]> METHODS = new ConcurrentHashMap<>();

        private BinderCodec() {
        }

        /**
         * Sorting by toGenericString gives the same order in both processes, which
         * getDeclaredMethods alone does not promise. The string begins with the modifiers and
         * return type, so methods group by return type first. For RemoteService the Bundle queries
         * lead: queryCurrentUser is code 1 and queryCurrentUserInfo is code 2, because '(' sorts
         * before 'I'. The cached array is shared and must not be modified.
         */
        static Method[] methods(Class<?> itf) {
            Method[] methods = METHODS.get(itf);
            if (methods == null) {
                methods = itf.getDeclaredMethods();
                Arrays.sort(methods, new Comparator<Method>() {
                    @Override
                    public int compare(Method a, Method b) {
                        return a.toGenericString().compareTo(b.toGenericString());
                    }
                });
                METHODS.put(itf, methods);
            }
            return methods;
        }

        @SuppressWarnings("unchecked")
        static <T> T proxy(final IBinder remote, final String descriptor, final Class<T> itf) {
            return (T) java.lang.reflect.Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[]{itf},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                            // Object methods are answered locally and never sent: equality and
                            // hash code use proxy identity, and the rest (toString) gives a
                            // readable name.
                            if (method.getDeclaringClass() == Object.class) {
                                if ("equals".equals(method.getName())) {
                                    return self == args[0];
                                }
                                if ("hashCode".equals(method.getName())) {
                                    return System.identityHashCode(self);
                                }
                                return itf.getSimpleName() + "Proxy@" + remote;
                            }
                            // Returning the remote binder lets the proxy itself be passed on as an
                            // IInterface argument to another call.
                            if ("asBinder".equals(method.getName())) {
                                return remote;
                            }
                            return call(remote, descriptor, itf, method, args);
                        }
                    });
        }

        static Object call(IBinder remote, String descriptor, Class<?> itf, Method method, Object[] args)
                throws RemoteException {
            // Looks the method up in the same sorted table that dispatch indexes, so both sides
            // agree on the code. indexOf relies on Method.equals, which matches the interface
            // method handed to the proxy.
            int index = Arrays.asList(methods(itf)).indexOf(method);
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The token goes first, then the arguments in declaration order, one value each;
                // dispatch reads them back in the same order, one readValue per parameter type.
                data.writeInterfaceToken(descriptor);
                if (args != null) {
                    for (Object arg : args) {
                        // Proxies and local implementations both qualify, since both answer
                        // asBinder.
                        data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                    }
                }
                // Flag 0 makes the call synchronous: even void methods block until the other side
                // has run them and written the reply.
                remote.transact(index + 1, data, reply, 0);
                // Rethrows an exception written by the remote side, e.g. the IllegalStateException
                // that dispatch sends when the target method throws.
                reply.readException();
                if (method.getReturnType() == void.class) {
                    return null;
                }
                Object result = reply.readValue(itf.getClassLoader());
                if (result instanceof Bundle) {
                    ((Bundle) result).setClassLoader(itf.getClassLoader());
                }
                return result;
            } finally {
                // Both parcels are returned to the pool on every path, including a thrown
                // RemoteException.
                reply.recycle();
                data.recycle();
            }
        }

        static boolean dispatch(Object target, String descriptor, Class<?> itf, int code, Parcel data, Parcel reply) {
            Method[] methods = methods(itf);
            // Codes outside 1 to the method count are left unhandled, so the Binder base class can
            // serve its own transactions.
            if (code < 1 || code > methods.length) {
                return false;
            }
            Method method = methods[code - 1];
            // Throws if the caller's interface token does not match, before any argument is read.
            data.enforceInterface(descriptor);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object value = data.readValue(itf.getClassLoader());
                // Only parameters declared as RemoteCallback are wrapped back into callbacks; any
                // other binder value is passed on as a raw IBinder.
                if (types[i] == RemoteCallback.class && value instanceof IBinder) {
                    value = RemoteCallback.RemoteCallbackBase.asInterface((IBinder) value);
                } else if (value instanceof Bundle) {
                    ((Bundle) value).setClassLoader(itf.getClassLoader());
                }
                args[i] = value;
            }
            try {
                Object result = method.invoke(target, args);
                // The no-exception marker must come before the result, matching the
                // readException-then-readValue order in call.
                reply.writeNoException();
                if (method.getReturnType() != void.class) {
                    reply.writeValue(result);
                }
            } catch (InvocationTargetException e) {
                // A failure inside the target is logged here and sent back as an
                // IllegalStateException that carries only the cause's text, so the caller sees no
                // remote stack trace.
                Log.w(TAG, "dispatch " + method.getName() + ":", e.getCause());
                reply.writeException(new IllegalStateException(String.valueOf(e.getCause())));
            } catch (IllegalAccessException e) {
                reply.writeException(new IllegalStateException(e.toString()));
            }
            // Returning true tells onTransact the code was handled, even when an error was written
            // to the reply.
            return true;
        }
    }
}
