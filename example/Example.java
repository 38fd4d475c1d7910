/*
 * Submits named tasks to a started task manager, passing each a parameter map that also reaches
 * its callbacks. The first task adds entries a and b, and its result is read through get. The
 * second task sleeps and is cancelled by name once its body has begun; get on it is expected to
 * throw CancellationException, and the name's liveness is printed before and after.
 */
import com.ly.enhance.threadpool.taskmanager.TaskManager;
import com.ly.enhance.threadpool.thread.interfaces.TaskFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public class Example {

    public static void main(String[] args) throws Exception {
        TaskManager manager = TaskManager.newInstance();
        manager.start();

        Map<Object, Object> param = new HashMap<>();
        param.put("a", 20);
        param.put("b", 22);
        TaskFuture<Integer> sum = manager.submit("sum", param,
                p -> (Integer) p.get("a") + (Integer) p.get("b"),
                p -> System.out.println("sum cancelled"),
                (p, e) -> System.out.println("sum failed: " + e),
                p -> System.out.println("sum stopped, param " + p));
        // get blocks until the task ends; with a = 20 and b = 22 it prints 42.
        System.out.println("sum = " + sum.get());

        CountDownLatch started = new CountDownLatch(1);
        Map<Object, Object> sleepParam = new HashMap<>();
        sleepParam.put("millis", 60_000L);
        TaskFuture<Object> sleep = manager.submit("sleep", sleepParam, p -> {
            started.countDown();
            try {
                Thread.sleep((Long) p.get("millis"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }, p -> System.out.println("sleep cancelled, param " + p), null, null);
        // Waiting on the latch makes cancel reach a task whose body has already begun.
        started.await();
        System.out.println("sleep alive: " + manager.isAlive("sleep"));
        manager.cancel("sleep");
        try {
            sleep.get();
        } catch (CancellationException e) {
            System.out.println("sleep get: " + e.getMessage());
        }
        System.out.println("sleep alive: " + manager.isAlive("sleep"));

        manager.shutdown();
    }
}
