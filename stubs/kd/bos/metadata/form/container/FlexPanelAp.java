// Stand-in for the platform's flex panel metadata: a container control described as a plain map.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {
}
