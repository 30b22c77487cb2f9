<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="en"/>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backup plan</title></head><body>
<%@ include file="_menu.jspf" %>
<c:choose>
<c:when test="${empty plan}"><p>No such plan.</p></c:when>
<c:otherwise>
<h1>Plan <c:out value="${plan.id}"/>: <c:out value="${plan.name}"/></h1>
<p><a href="sapbackup.oms?omsv=showplan&amp;id=${fn:escapeXml(plan.id)}">Settings</a> |
<a href="sapbackup.oms?omsv=showplan&amp;tab=1&amp;id=${fn:escapeXml(plan.id)}">History</a></p>
<p>Running: ${plan.hasRunning}, has a run: ${plan.hasRecord}, last record: <c:out value="${plan.lastrecordid}"/>, owner: <c:out value="${plan.userid}"/></p>
<c:choose>
<c:when test="${tab == 1}">
<h2>Finished runs</h2>
<table border="1">
<tr><th>Record</th><th>Started</th><th>Finished</th><th>Status</th><th>Files</th><th>Folders</th><th>Size</th><th>Errors</th><th>Speed (KB/s)</th></tr>
<c:forEach items="${list}" var="r">
<tr><td><c:out value="${r.recordid}"/></td><td><c:out value="${r.createdate}"/></td><td><c:out value="${r.finisheddate}"/></td>
<td>${r.backupstatus}</td><td>${r.totalfiles}</td><td>${r.totaldirs}</td>
<td><fmt:formatNumber value="${r.totalauto}" maxFractionDigits="2"/> <c:out value="${r.totalautoUnit}"/></td>
<td>${r.errors}</td><td><fmt:formatNumber value="${r.speed}" maxFractionDigits="1"/></td></tr>
</c:forEach>
</table>
<p>Pages: <c:forEach begin="1" end="${(fn:length(listall) + 19) / 20}" var="i">
<a href="sapbackup.oms?omsv=showplan&amp;tab=1&amp;id=${fn:escapeXml(plan.id)}&amp;p=${i}">${i}</a> </c:forEach></p>
</c:when>
<c:otherwise>
<h2>Edit</h2>
<%@ include file="_planform.jspf" %>
</c:otherwise>
</c:choose>
</c:otherwise>
</c:choose>
</body></html>
