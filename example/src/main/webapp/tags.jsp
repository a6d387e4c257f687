<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="x" uri="urn:com.ralvibex.runtime.web:tagx" %>
<%
    if (request.getParameter("invalidate") != null) {
        session.invalidate();
        out.print("invalidated");
        return;
    }
    Integer counter = (Integer) session.getAttribute("counter");
    counter = counter == null ? 1 : counter + 1;
    session.setAttribute("counter", counter);

    java.util.Map<String, String> colors = new java.util.LinkedHashMap<>();
    colors.put("r", "Red & <Rose>");
    colors.put("g", "Green");
    request.setAttribute("colors", colors);

    request.setAttribute("sizes", java.util.Arrays.asList(new Size("s", "Small"), new Size("m", "Medium \"M\"")));
%>
<%!
    public static class Size {
        private final String code;
        private final String label;

        public Size(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() { return code; }

        public String getLabel() { return label; }
    }
%>
<x:fragment name="greeting"><b>Hello ${param.name}</b></x:fragment>
counter=<%= counter %>
include=[<x:include name="greeting"/>]
unknown=[<x:include name="nothing"/>]
<x:select name="color" id="color" data="${colors}" value="g"/>
<x:select name="size" title="${param.title}" data="${sizes}" value="m" valueProp="code" textProp="label"/>
