/*
 * A stage with name, tag numbers, image url and tasks, each task holding an item number and an x,
 * y position.
 */
package com.norlador.uhandy.models;

public class Stage {

    public static class Position {
        public float x;
        public float y;
    }

    public static class Task {
        public Position position;
        public int item;
    }

    public String name;
    public int[] tag;
    public String imgUrl;
    public Task[] tasks;

    /**
     * A null tasks array counts as zero tasks.
     */
    public int getTaskCount() {
        if (tasks == null) {
            return 0;
        }
        return tasks.length;
    }
}
