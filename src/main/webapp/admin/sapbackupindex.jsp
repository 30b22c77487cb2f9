<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backup</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Backup</h1>
<p>Node: <c:out value="${nodeconfig.nodeid}"/> (<c:out value="${nodeconfig.name}"/>, <c:out value="${nodeconfig.nodetype}"/>)</p>
<c:if test="${isconfigvalid == 0}">
<h2>Node settings</h2>
<p>This node is not configured yet.</p>
<%@ include file="_configform.jspf" %>
</c:if>
<c:if test="${needtiptos == 1}">
<h2>Terms of use</h2>
<p>You must agree to the terms of use before you can save backup plans.</p>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="agreetos">
<input type="hidden" name="status" value="1">
<button type="submit">I agree</button>
</form>
</c:if>
<h2>Plans</h2>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Running</th><th>Has a run</th></tr>
<c:forEach items="${list}" var="p">
<tr><td><a href="sapbackup.oms?omsv=showplan&amp;id=${fn:escapeXml(p.id)}"><c:out value="${p.id}"/></a></td>
<td><c:out value="${p.name}"/></td><td>${p.hasRunning}</td><td>${p.hasRecord}</td></tr>
</c:forEach>
</table>
</body></html>
