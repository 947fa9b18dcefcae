package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class TemplateRendererTest {
    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("latitude", "45.5");
        params.put("uuid", "abc");
        return params;
    }

    @Test
    public void fillsThePlaceholders() throws Exception {
        // Only "<%=" opens a placeholder, so "<" and "<% " are copied as they are. Values go in
        // raw, so the template has to supply the quotes around uuid.
        assertEquals("{\"lat\":45.5,\"id\":\"abc\"} < <% 100%",
                new TemplateRenderer("{\"lat\":<%=latitude%>,\"id\":\"<%=uuid%>\"} < <% 100%").render(params()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownKeyIsRefused() throws Exception {
        // A key that params lacks throws instead of rendering as empty.
        new TemplateRenderer("<%=speed%>").render(params());
    }

    @Test(expected = IllegalStateException.class)
    public void anUnclosedPlaceholderIsRefused() throws Exception {
        // A "<%=" with no closing "%>" throws.
        new TemplateRenderer("<%=latitude").render(params());
    }
}
