// Stand-in for the platform's tab page metadata: a container control described as a plain map.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp {
}
