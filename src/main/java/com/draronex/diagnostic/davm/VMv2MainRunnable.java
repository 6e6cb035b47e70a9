/*
 * Runs the application by giving the native core the runtime context, the entry assembly, a schema
 * constant and the parameters, and stops it by calling the native exit.
 */
package com.draronex.diagnostic.davm;

/**
 * 虚拟机内执行诊断应用的执行体对象
 * </p>
 * <p>
 *     新动态宿主类型的应用执行入口
 * </p>
 *
 */
public class VMv2MainRunnable<MessageType extends IMessage> extends VMMainRunnable<MessageType> implements Runnable {
    private static final String TAG = "VMv2MainRunnable";

    /**
     * 构造VMv2MainRunnable对象
     * @param vm   虚拟机对象
     * @param parameters 应用运行参数
     */
    public VMv2MainRunnable(VM<MessageType> vm, String[] parameters){
        super(vm,parameters);
    }

    @Override
    protected int doRun() {
        // Only an exact "SchemaV1" maps to APP_SCHEMA_V1. Any other schema maps to APP_SCHEMA_V2.
        return NativeCoreInterface.run(getVm().getRuntimeContext(), this.getPackageInfo().getEntryAssembly(), this.getPackageInfo().getSchema().equals("SchemaV1") ? NativeCoreInterface.APP_SCHEMA_V1 : NativeCoreInterface.APP_SCHEMA_V2, getParameters());

    }

    @Override
    protected void doStop() {
        // Passes 1 to the native exit.
        NativeCoreInterface.exit(1);
    }
}
