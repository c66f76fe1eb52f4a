package stubs;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.hisun.exception.HiException;
import com.hisun.framework.event.IServerDestroyListener;
import com.hisun.framework.event.IServerInitListener;
import com.hisun.framework.event.ServerEvent;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiContext;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.hisun.pubinterface.IHandler;
import com.hisun.util.HiByteBuffer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.nio.file.Paths;

/**
 * Stands in for the platform's part in starting a handler: builds it from its class name and
 * name=value properties (set through its setters; head.NAME=value sets a head item of the
 * message), calls serverInit, hands it one message whose body is the request file, prints the
 * reply body and calls serverDestroy.
 * Usage: HandlerRunner HANDLER_CLASS REQUEST_FILE [name=value | head.NAME=value]...
 */
public class HandlerRunner {

    public static void main(String[] args) throws Exception {
        try {
            HiMessage reply = run(args[0], Files.readAllBytes(Paths.get(args[1])),
                Arrays.copyOfRange(args, 2, args.length));
            System.out.println(reply.getBody());
        } catch (HiException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Runs one message through a new handler of the class and returns the reply message. */
    public static HiMessage run(String handlerClass, byte[] body, String... settings) throws Exception {
        Class<?> type = Class.forName(handlerClass);
        Logger log = new Logger(type.getSimpleName());
        HiContext context = HiContext.getCurrentContext();
        context.setProperty("SVR.log", log);
        context.setProperty("SVR.name", type.getSimpleName());
        IHandler handler = (IHandler) type.getDeclaredConstructor().newInstance();

        HiMessage msg = new HiMessage();
        msg.setBody(new HiByteBuffer(body));
        for (String setting : settings) {
            String name = StrUtil.subBefore(setting, "=", false);
            String value = StrUtil.subAfter(setting, "=", false);
            if (name.startsWith("head.")) {
                msg.setHeadItem(name.substring(5), value);
                continue;
            }
            Method setter = ReflectUtil.getMethodByName(type, "set" + StrUtil.upperFirst(name));
            if (setter == null) {
                throw new IllegalArgumentException("no property " + name + " on " + handlerClass);
            }
            setter.invoke(handler, Convert.convert(setter.getParameterTypes()[0], value));
        }

        ServerEvent event = new ServerEvent(context, log);
        if (handler instanceof IServerInitListener) {
            ((IServerInitListener) handler).serverInit(event);
        }
        HiMessageContext ctx = new HiMessageContext(msg);
        try {
            handler.process(ctx);
        } finally {
            if (handler instanceof IServerDestroyListener) {
                ((IServerDestroyListener) handler).serverDestroy(event);
            }
        }
        return ctx.getCurrentMsg();
    }
}
