<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="en"/>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backup plans</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Backup plans</h1>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Target</th><th>Folders</th><th>Enabled</th><th>Scheduled</th><th>Running</th><th>Last run</th><th></th></tr>
<c:forEach items="${list}" var="p">
<tr><td><a href="sapbackup.oms?omsv=showplan&amp;id=${fn:escapeXml(p.id)}"><c:out value="${p.id}"/></a></td>
<td><c:out value="${p.name}"/></td><td><c:out value="${p.targetids}"/></td><td><c:out value="${p.dirlists}"/></td>
<td>${p.enable}</td><td>${p.status}</td><td>${p.hasRunning}</td>
<td><c:if test="${p.hasRecord == 1}"><c:out value="${p.record.createdate}"/>,
<fmt:formatNumber value="${p.record.totalauto}" maxFractionDigits="2"/> <c:out value="${p.record.totalautoUnit}"/></c:if>
<a href="sapbackup.oms?omsv=showplan&amp;tab=1&amp;id=${fn:escapeXml(p.id)}">history</a></td>
<td><form method="post" action="sapbackup.oms"><input type="hidden" name="omsv" value="startbackupplan">
<input type="hidden" name="planid" value="${fn:escapeXml(p.id)}">
<label><input type="checkbox" name="donotfilterdate" value="1"> all files</label> <button type="submit">Start</button></form>
<form method="post" action="sapbackup.oms"><input type="hidden" name="omsv" value="deleteplan">
<input type="hidden" name="id" value="${fn:escapeXml(p.id)}"><button type="submit">Delete</button></form></td></tr>
</c:forEach>
</table>
<h2>New plan</h2>
<%@ include file="_planform.jspf" %>
</body></html>
