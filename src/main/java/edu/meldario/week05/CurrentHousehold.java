/*
 * Holds the one household id that every controller passes to its service, read once from
 * course.household-id with hh-03 as the default.
 */
package edu.meldario.week05;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CurrentHousehold {

    private final String id;

    /*
     * 给定的当前调用者: 必须 始终用这个,
     * 不能被 request 里的请求参数覆盖
     */
    public CurrentHousehold(@Value("${course.household-id:hh-03}") String id) {
        // Allows 1 to 40 letters, digits, underscores or hyphens and refuses other-house; a bad
        // setting fails bean creation and so stops startup.
        if (!id.matches("[a-zA-Z0-9_-]{1,40}") || id.equals("other-house")) {
            throw new IllegalArgumentException("课堂家庭编号无效");
        }
        this.id = id;
    }

    public String id() {
        return id;
    }
}
